/*
 * Handles the dialog's postpone button by casting the UpdateContext listener back to
 * UpdateResponder and setting the cancelled flag on the UpdateManager reached through its checker.
 */
package app.update.dialog;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener
{
    public final UpdateContext dialog;

    public CancelClickListener(UpdateContext dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        UpdateResponder responder = (UpdateResponder)this.dialog.listener;
        responder.checker.updater.cancelled = true;
    }
}
