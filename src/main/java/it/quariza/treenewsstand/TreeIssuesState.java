package it.quariza.treenewsstand;

import it.quariza.subscriptions.CredentialsSource;

import java.util.Observable;

/**
 * State of the issues screen: delete mode, its back stage and the subscription credentials' source.
 */
public interface TreeIssuesState
{
    boolean isDeleteAllowed();

    Observable getDeleteAllowedObservable();

    BackStage getBackStage();

    /**
     * @return the source, or null when the activity is not one
     */
    CredentialsSource getCredentialsSource();
}
