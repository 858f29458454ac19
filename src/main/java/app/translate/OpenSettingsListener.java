/*
 * Dialog button handler that starts the system's app-details settings screen. The data URI is
 * "package:" followed by the package name of the helper's activity, which is the form that
 * settings action expects.
 */
package app.translate;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's details in the system settings, where a permanently denied permission can be
 * turned on.
 */
public class OpenSettingsListener implements DialogInterface.OnClickListener
{
    public final PermissionHelper helper;

    public OpenSettingsListener(PermissionHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + helper.activity.getPackageName()));
        helper.activity.startActivity(intent);
    }
}
