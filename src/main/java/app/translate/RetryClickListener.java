/*
 * Dialog button handler that calls requestPermissions again, so the first permission still missing
 * is asked for once more.
 */
package app.translate;

import android.content.DialogInterface;

/**
 * Asks for the denied permission again.
 */
public class RetryClickListener implements DialogInterface.OnClickListener
{
    public final PermissionHelper helper;

    public RetryClickListener(PermissionHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        helper.requestPermissions();
    }
}
