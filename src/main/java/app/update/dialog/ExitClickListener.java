/*
 * Dialog button handler that finishes the UpdateManager's activity, giving the user a way out of a
 * failed update.
 */
package app.update.dialog;

import android.content.DialogInterface;

public class ExitClickListener implements DialogInterface.OnClickListener
{
    public final UpdateManager updater;

    public ExitClickListener(UpdateManager updater)
    {
        this.updater = updater;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.updater.activity.finish();
    }

}
