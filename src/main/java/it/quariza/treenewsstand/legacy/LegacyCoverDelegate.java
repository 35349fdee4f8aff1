package it.quariza.treenewsstand.legacy;

import it.quariza.newsstand.CoverDialogActivity;

/**
 * Cover dialog delegate of the tree newsstand application.
 */
public class LegacyCoverDelegate implements CoverDialogActivity.CoverDialogDelegate
{
}
