/*
 * Shows, in a grid, the open folder of the catalogue tree held in the activity's shared model,
 * following a path of folder ids from the root, and redraws whenever that model or the path
 * changes. Tapping a folder row pushes its id, and onFolderClose pops one. Tapping an issue either
 * opens the reader or starts a package download, with toasts for its start and end. The path is
 * kept in the saved state across recreation, and refresh trims it to the deepest folder that is
 * still present and allowed.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.newsstand.NewsstandImpl;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.security.BaseAppSecurity.AppUserCredentials;
import it.quariza.services.WebServicesImpl;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.TreeNewsstandAdapter.SingleNewsAdapter;
import it.quariza.treenewsstand.entities.Tree;

import java.util.ArrayList;

/**
 * The Newsstand tab: the folders and issues of the open folder of the catalogue. A folder
 * opens on tap and closes on Back; an issue downloads into the library on tap when the user may have it.
 */
public class TreeNewsstandFragment extends Fragment implements NavigationDelegate, AdapterView.OnItemClickListener,
        WebServicesImpl.DownloadMagazinePackageDelegate
{
    /**
     * Bundle key under which the path is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_PATH = "TreeNewsstandFragment.path";

    // ids of the open folders, from the root down
    private ArrayList<String> path = new ArrayList<String>();
    /**
     * Built in onCreate and also published through SingleNewsAdapter, so other code reaches the
     * adapter the grid shows.
     */
    private TreeNewsstandAdapter adapter;

    /**
     * Re-walks the path on every model notification, such as setCredentials, so folders that
     * become hidden or allowed change at once.
     */
    private final DataSetObserver modelObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            path = savedInstanceState.getStringArrayList(KEY_PATH);
        // The adapter exists before onCreateView binds it to the grid.
        adapter = new TreeNewsstandAdapter(getActivity());
        SingleNewsAdapter.SHAREDINSTANCE.setAdapter(adapter);
        // a user still logged in from an earlier run sees the folders of the saved credentials
        if (model().getCredentials() == null)
            model().setCredentials(AppUserCredentials.getSavedCredentials(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        GridView grid = (GridView) inflater.inflate(R.layout.newsstand_fragment, container, false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // Paired with the unregister in onDestroyView, so the model calls refresh only while the
        // grid exists; the refresh below draws the current state, since the observer fires only on
        // later changes.
        model().registerObserver(modelObserver);
        refresh();
        return grid;
    }

    @Override
    public void onDestroyView()
    {
        model().unregisterObserver(modelObserver);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_PATH, path);
    }

    private TreeNewsstandModel model()
    {
        // The activity must implement BackStage; the cast fails otherwise.
        return ((BackStage) getActivity()).getTreeModel();
    }

    /**
     * Shows the open folder; the path stops at the first folder that is gone or no longer allowed.
     */
    private void refresh()
    {
        TreeNewsstandModel model = model();
        Tree<FileDesc> node = model.getTree();
        // Example: with path [a, b], where a is present but has no allowed child b, step 0 moves
        // to a, and step 1 finds nothing, cuts the path to [a] and ends the loop with node at a.
        for (int i = 0; node != null && i < path.size(); i++)
        {
            Tree<FileDesc> next = null;
            for (Tree<FileDesc> child : node.getChildren())
            {
                FileDesc desc = child.getContent();
                // There is no break, so when several allowed folders share an id, the last one is
                // taken.
                if (desc.isFolderDesc() && path.get(i).equals(desc.getId()) && desc.isAllowed(model.getCredentials()))
                    next = child;
            }
            // Cutting the path from i onward also ends the loop, because i + 1 is then past the
            // new size.
            if (next == null)
                path.subList(i, path.size()).clear();
            else
                node = next;
        }
        // With no catalogue the whole path is dropped, and update shows no rows.
        if (node == null)
            path.clear();
        adapter.update(node, model.getData(), model.getCredentials());
    }

    @Override
    public void onFolderSelected(String folderId)
    {
        // The id is not checked here; refresh drops it again if it is absent or not allowed.
        path.add(folderId);
        refresh();
    }

    @Override
    public boolean onFolderClose()
    {
        // Returning false at the root tells the caller that the close was not handled here.
        if (path.isEmpty())
            return false;
        path.remove(path.size() - 1);
        refresh();
        // The controller is told only after the grid already shows the parent folder.
        TreeIssuesQuariZaActivity.getController(getActivity()).handleFolderClose();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows hold only FileDesc or Magazine objects, so any row that is not a folder is an
        // issue.
        Object item = adapter.getItem(position);
        if (item instanceof FileDesc)
            onFolderSelected(((FileDesc) item).getId());
        else
            open((Magazine) item);
    }

    /**
     * Opens an issue already in the library, else downloads it if it is free, bought, unlocked by a promo code or
     * covered by the user's subscription.
     */
    private void open(Magazine mag)
    {
        Activity act = getActivity();
        CredentialsSource source = TreeIssuesQuariZaActivity.getState(act).getCredentialsSource();
        // A copy already in the library opens even if locked. After that comes entitlement, where
        // the subscription counts only when the activity gives a source and it is enabled. The
        // download-busy check runs last.
        if (Library.getInstance(act).isMagazineInDBAndOnFS(mag))
            startActivity(new Intent(act, ReaderActivity.class).putExtra(ReaderActivity.EXTRA_ISSUE_ID, mag.getIssueID()));
        else if (!(mag.isFree() || mag.isPurchased() || ((NewsstandImpl) Shared.getNewsstand(act)).isUnlockedByPromo(mag)
                || (source != null && source.isSubEnabled() && source.validateMag(mag))))
            Toast.makeText(act, R.string.newsstand_issue_locked, Toast.LENGTH_SHORT).show();
        else if (!QuarizaDownloadUtils.canDownload())
            Toast.makeText(act, R.string.newsstand_download_busy, Toast.LENGTH_SHORT).show();
        else
        {
            Toast.makeText(act, getString(R.string.newsstand_download_started, mag.getTitle()), Toast.LENGTH_SHORT).show();
            // The fragment itself receives the progress and finish callbacks.
            Shared.getWebServices(act).downloadPackageForMagazineAsync(act, mag.getIssueID(), mag, null, this);
        }
    }

    @Override
    public void downloadProgress(Magazine m, int percent)
    {
        // the newsstand shows only the start and the end of a download
    }

    @Override
    public void downloadFinished(Magazine m, boolean success)
    {
        // The download may finish after the fragment has detached; getActivity is then null, and
        // no toast is shown.
        if (getActivity() != null)
            Toast.makeText(getActivity(), getString(success ? R.string.newsstand_download_done
                    : R.string.newsstand_download_failed, m.getTitle()), Toast.LENGTH_SHORT).show();
    }
}
