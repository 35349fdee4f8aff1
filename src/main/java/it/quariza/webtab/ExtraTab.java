package it.quariza.webtab;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A web tab of the action bar, as listed in the assets' tabs.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExtraTab
{
    private String url;
    private String title;
    private String icon;
    private int size;

    public String getUrl()
    {
        return url;
    }

    /**
     * @return the name of the string resource holding the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the name of the drawable resource of the icon
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * @return the title's text size in sp, 0 for the default
     */
    public int getSize()
    {
        return size;
    }
}
