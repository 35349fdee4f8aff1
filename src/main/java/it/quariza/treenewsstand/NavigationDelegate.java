package it.quariza.treenewsstand;

/**
 * Folder navigation in the newsstand.
 */
public interface NavigationDelegate
{
    void onFolderSelected(String folderId);

    /**
     * @return true if a folder was closed, false when already at the top
     */
    boolean onFolderClose();
}
