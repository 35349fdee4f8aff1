package it.quariza.treenewsstand;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.security.Security;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.entities.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the newsstand: the visible folders ({@link FileDesc}) and issues ({@link Magazine}) of one tree node, with
 * the issues' covers.
 */
public class TreeNewsstandAdapter extends BaseAdapter implements WebServicesImpl.OnImageDownloaded
{
    /**
     * The adapter of the live newsstand, registered by its fragment.
     */
    public enum SingleNewsAdapter
    {
        SHAREDINSTANCE;

        private TreeNewsstandAdapter adapter;

        public TreeNewsstandAdapter getAdapter()
        {
            return adapter;
        }

        public void setAdapter(TreeNewsstandAdapter adapter)
        {
            this.adapter = adapter;
        }
    }

    private final Activity activity;
    private final List<Object> rows = new ArrayList<Object>();
    // cover per issue id; a null value means the download was asked for
    private final Map<String, Bitmap> covers = new HashMap<String, Bitmap>();

    public TreeNewsstandAdapter(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Shows the children of node: the folders the credentials may see and the issues listed in mags.
     */
    public void update(Tree<FileDesc> node, List<Magazine> mags, Security.Credentials credentials)
    {
        rows.clear();
        if (node != null)
        {
            for (Tree<FileDesc> child : node.getChildren())
            {
                FileDesc desc = child.getContent();
                if (desc.isFolderDesc())
                {
                    if (desc.isAllowed(credentials))
                        rows.add(desc);
                }
                else
                {
                    for (Magazine mag : mags)
                    {
                        if (mag.getIssueID().equalsIgnoreCase(desc.getIssueId()))
                        {
                            rows.add(mag);
                            requestCover(mag);
                            break;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    private void requestCover(Magazine mag)
    {
        if (!covers.containsKey(mag.getIssueID()))
        {
            covers.put(mag.getIssueID(), null);
            Shared.getWebServices(activity).downloadImageForMagazineAsync(activity,
                    WebServicesImpl.ImageMagazine.COVER, mag, this);
        }
    }

    @Override
    public void imageDownloaded(WebServicesImpl.ImageMagazine kind, Bitmap image, Magazine magazine)
    {
        covers.put(magazine.getIssueID(), image);
        notifyDataSetChanged();
    }

    /**
     * Empties the rows and forgets the covers, so that the next update fetches them again.
     */
    @Override
    public void notifyDataSetInvalidated()
    {
        rows.clear();
        covers.clear();
        super.notifyDataSetInvalidated();
    }

    public List<Magazine> magazineToCheckUpdate()
    {
        return Library.getInstance(activity).getMagazines();
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    /**
     * @return a {@link FileDesc} for a folder, a {@link Magazine} for an issue
     */
    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.newsstand_item, parent, false);
        TextView title = (TextView) view.findViewById(R.id.newsstand_item_title);
        ImageView cover = (ImageView) view.findViewById(R.id.newsstand_item_cover);
        Object item = rows.get(position);
        if (item instanceof Magazine)
        {
            title.setText(((Magazine) item).getTitle());
            cover.setImageBitmap(covers.get(((Magazine) item).getIssueID()));
        }
        else
        {
            title.setText(((FileDesc) item).getTitle());
            cover.setImageResource(R.drawable.newsstand);
        }
        return view;
    }
}
