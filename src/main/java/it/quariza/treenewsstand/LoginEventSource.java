package it.quariza.treenewsstand;

/**
 * Told when a user has logged in.
 */
public interface LoginEventSource
{
    void didLoggedIn(String username);
}
