package it.quariza.webtab;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the web tabs from the assets file tabs.json.
 */
public class TabsProcessor
{
    private final Context ctx;

    public TabsProcessor(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * @throws IOException when the file is missing or unreadable
     */
    public List<ExtraTab> getExtraTabsFromAssets() throws IOException
    {
        InputStream in = ctx.getAssets().open("tabs.json");
        try
        {
            return new ObjectMapper().readValue(in, new TypeReference<List<ExtraTab>>() {});
        }
        finally
        {
            in.close();
        }
    }
}
