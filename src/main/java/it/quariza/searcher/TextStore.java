package it.quariza.searcher;

/**
 * Store of the issues' searchable text.
 */
public class TextStore {
}
