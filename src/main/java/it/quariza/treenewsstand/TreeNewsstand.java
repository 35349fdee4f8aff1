package it.quariza.treenewsstand;

import android.content.Context;
import android.database.DataSetObservable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.quariza.entities.Magazine;
import it.quariza.security.Security;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tree newsstand's catalogue: the shared model, its reader from the catalogue JSON and the node descriptor.
 */
public class TreeNewsstand
{
    /**
     * The catalogue shared by the app (tree of folders and issues, list of issues) and the credentials that decide
     * which folders show. Registered observers are told of every change.
     */
    public static class TreeNewsstandModel extends DataSetObservable
    {
        private Tree<FileDesc> tree;
        private List<Magazine> data = new ArrayList<Magazine>();
        private Security.Credentials credentials;

        /**
         * Takes the catalogue of a freshly parsed model, keeping the credentials already set.
         */
        public void setup(TreeNewsstandModel parsed)
        {
            tree = parsed.tree;
            data = parsed.data;
        }

        public List<Magazine> getData()
        {
            return data;
        }

        public boolean isEmpty()
        {
            return tree == null;
        }

        /**
         * @return the root of the catalogue, or null when none was read
         */
        public Tree<FileDesc> getTree()
        {
            return tree;
        }

        public Security.Credentials getCredentials()
        {
            return credentials;
        }

        public void setCredentials(Security.Credentials credentials)
        {
            this.credentials = credentials;
            notifyChanged();
        }
    }

    /**
     * Reads the catalogue JSON ({"tree": {...}, "issues": [...]}); any failure gives an empty model.
     */
    public static class Unmarshaller
    {
        private final InputStream in;
        private final ObjectMapper mapper = new ObjectMapper();

        public Unmarshaller(Context ctx, InputStream in)
        {
            this.in = in;
        }

        public TreeNewsstandModel unmarshall()
        {
            TreeNewsstandModel model = new TreeNewsstandModel();
            try
            {
                JsonNode root = mapper.readTree(in);
                if (root != null && root.path("tree").isObject())
                {
                    model.tree = toTree(root.get("tree"));
                    for (JsonNode issue : root.path("issues"))
                        model.data.add(mapper.treeToValue(issue, Magazine.class));
                }
            }
            catch (Exception e)
            {
                DLog.e("TreeNewsstand", "unreadable catalogue: " + e.getMessage());
                model = new TreeNewsstandModel();
            }
            return model;
        }

        private Tree<FileDesc> toTree(JsonNode node) throws IOException
        {
            Tree<FileDesc> tree = new Tree<FileDesc>(mapper.treeToValue(node, FileDesc.class));
            for (JsonNode child : node.path("children"))
                tree.getChildren().add(toTree(child));
            return tree;
        }
    }

    /**
     * A node of the catalogue: a folder (id, title, permission) or an issue (issueId).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class FileDesc
    {
        private boolean folder;
        private String id;
        private String title;
        private String permission;
        private String issueId;

        public boolean isFolderDesc()
        {
            return folder;
        }

        /**
         * A folder with no permission is open to all; otherwise only to authenticated credentials holding it.
         */
        public boolean isAllowed(Security.Credentials c)
        {
            return permission == null || permission.isEmpty()
                    || (c != null && c.isAuthenticated() && permission.equals(c.getPermission()));
        }

        public String getIssueId()
        {
            return issueId;
        }

        public String getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }
    }
}
