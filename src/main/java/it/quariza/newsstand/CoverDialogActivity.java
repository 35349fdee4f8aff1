package it.quariza.newsstand;

import android.app.Activity;

/**
 * The cover dialog; the Application supplies its delegate through {@link CoverDialogDelegateFactory}.
 */
public class CoverDialogActivity extends Activity
{
    public interface CoverDialogDelegateFactory
    {
        CoverDialogDelegate createCoverDialogDelegate();
    }

    public interface CoverDialogDelegate
    {
    }
}
