/*
 * Dialog button handler that repeats the download, choosing the patch when patchUrl is non-empty
 * and the full APK otherwise, the same rule the update button applies.
 */
package app.update.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

public class RetryClickListener implements DialogInterface.OnClickListener
{
    public final UpdateManager updater;
    public final UpdateInfo info;

    public RetryClickListener(UpdateManager updater,UpdateInfo info)
    {
        this.updater = updater;
        this.info = info;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        UpdateManager.startDownload(this.updater,this.info,!TextUtils.isEmpty(this.info.patchUrl));
    }
}
