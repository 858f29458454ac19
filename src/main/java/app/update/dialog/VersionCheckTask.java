/*
 * Asks the update server whether a newer build exists, sending the version code, device ID and
 * package name as query parameters, and returns the response body as a string. An I/O failure is
 * printed and null is returned, so the caller receives no JSON.
 */
package app.update.dialog;

import android.content.pm.PackageInfo;

import app.http.request.GetRequest;

import java.io.IOException;
import java.util.concurrent.Callable;

public class VersionCheckTask implements Callable<String>
{
    public final UpdateManager updater;

    public final PackageInfo packageInfo;
    public final long versionCode;

    public VersionCheckTask(UpdateManager updater,PackageInfo packageInfo,long versionCode)
    {
        this.updater = updater;
        this.packageInfo = packageInfo;
        this.versionCode = versionCode;
    }

    @Override
    public String call()
    {
        String deviceId = this.updater.deviceId;
        String packageName = packageInfo.packageName;
        String url = "http://www.updates.example/update/check_update.php"
                + "?version_code=" + versionCode + "&device_id=" + deviceId + "&package_name=" + packageName;
        String value = null;

        try
        {
            GetRequest request = new GetRequest(url);
            value = request.build().body().string();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return value;
    }
}
