package it.quariza.reader;

/**
 * Loads and drops the layers (low quality, HD) and the objects of a page as it gains and loses focus.
 */
public interface FocusManager {

    /** NONE: nothing loaded; LOW: low layer loaded; HD: HD layer loaded for the current scale. */
    enum Status { NONE, LOW, HD }

    /** NONE: no objects; LOADED: objects built; SHOWN: objects told they appeared. */
    enum ObjStatus { NONE, LOADED, SHOWN }

    void loadLowQuality();
    void deleteLowQuality();
    void loadHD(float scale);
    void deleteHD();
    void loadObjects();
    void startObject();
    void showObjects();
    void hideObjects();
    void refreshObjects();
    void deleteObject();
    void unregisterPage();
}
