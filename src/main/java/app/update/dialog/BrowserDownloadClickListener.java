/*
 * Dialog button handler that parses the update's downloadUrl and starts an ACTION_VIEW intent for
 * it from the UpdateManager's activity, leaving the download to whichever app handles the link.
 */
package app.update.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class BrowserDownloadClickListener implements DialogInterface.OnClickListener
{
    public final UpdateManager updater;
    public final UpdateInfo info;

    public BrowserDownloadClickListener(UpdateManager updater,UpdateInfo info)
    {
        this.updater = updater;
        this.info = info;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.updater.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.info.downloadUrl)));
    }
}
