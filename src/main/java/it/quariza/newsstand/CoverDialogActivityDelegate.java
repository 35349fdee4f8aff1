package it.quariza.newsstand;

/**
 * Cover dialog delegate of the plain application.
 */
public class CoverDialogActivityDelegate implements CoverDialogActivity.CoverDialogDelegate
{
}
