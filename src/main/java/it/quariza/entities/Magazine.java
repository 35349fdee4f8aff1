/*
 * Plain data holder for one issue, filled by Jackson from the web service's JSON and by Library
 * from its table. Unknown JSON fields are ignored. The accessors only store and return fields,
 * with no checks.
 */
package it.quariza.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.quariza.subscriptions.ExternalSubscription;

import java.util.Date;
import java.util.List;

/**
 * An issue of the catalogue, as the web service lists it and as the library keeps it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Magazine
{
    private String issueId;
    private String title;
    private boolean free;
    /**
     * Library does not store this flag; NewsstandImpl sets it from the store's record of owned
     * issues.
     */
    private boolean purchased;
    private Date pubDate;
    private Date insertDate;
    private List<ExternalSubscription> extTokens;

    /**
     * The issue ID is bound to the JSON key issueId rather than the name derived from the
     * accessor.
     */
    @JsonProperty("issueId")
    public String getIssueID()
    {
        return issueId;
    }

    public void setIssueID(String issueId)
    {
        this.issueId = issueId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isFree()
    {
        return free;
    }

    public void setFree(boolean free)
    {
        this.free = free;
    }

    public boolean isPurchased()
    {
        return purchased;
    }

    public void setPurchased(boolean purchased)
    {
        this.purchased = purchased;
    }

    public Date getPubDate()
    {
        return pubDate;
    }

    public void setPubDate(Date pubDate)
    {
        this.pubDate = pubDate;
    }

    public Date getInsertDate()
    {
        return insertDate;
    }

    public void setInsertDate(Date insertDate)
    {
        this.insertDate = insertDate;
    }

    /**
     * Kept out of JSON binding. The class has no getter for extTokens, so it is only ever set
     * here.
     */
    @JsonIgnore
    public void setExtTokens(List<ExternalSubscription> extTokens)
    {
        this.extTokens = extTokens;
    }
}
