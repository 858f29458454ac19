/*
 * Update button handler that recovers the UpdateResponder from the UpdateContext and starts the
 * download, choosing the patch when patchUrl is non-empty and the full APK otherwise.
 */
package app.update.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

public class UpdateClickListener implements DialogInterface.OnClickListener
{
    public final UpdateContext dialog;

    public UpdateClickListener(UpdateContext dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        UpdateResponder responder = (UpdateResponder)this.dialog.listener;
        UpdateManager.startDownload(responder.checker.updater,responder.info,!TextUtils.isEmpty(responder.info.patchUrl));
    }
}
