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
        long versionCode = this.versionCode;
        String url = "http://www.updates.example/update/check_update.php";
        url = url + "?";
        url = url + "version_code=";
        url = url + versionCode;
        url = url + "&";
        url = url + "device_id=";
        url = url + deviceId;
        url = url + "&";
        url = url + "package_name=";
        url = url + packageName;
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
