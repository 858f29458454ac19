/*
 * Dialog button handler that starts the patch download again with patch forced to true, reusing
 * the same UpdateInfo and so the same patchUrl and file name.
 */
package app.update.dialog;

import android.content.DialogInterface;

public class PatchRetryClickListener implements DialogInterface.OnClickListener
{
    public final UpdateManager updater;
    public final UpdateInfo info;

    public PatchRetryClickListener(UpdateManager updater,UpdateInfo info)
    {
        this.updater = updater;
        this.info = info;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        UpdateManager.startDownload(this.updater,this.info,true);
    }
}
