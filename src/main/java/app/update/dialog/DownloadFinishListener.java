/*
 * Receives the outcome of a download, closes its progress dialog, and on success opens the package
 * installer on the APK, first building that APK from a patch when needed. Failures show a
 * non-cancellable dialog whose buttons call UpdateManager.startDownload again or finish the
 * activity, so the retry loop runs through the listeners created here.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.util.Utils;
import app.update.download.DownloadTask;

import com.cpp.encrypt.Encrypt;

import java.io.File;

public class DownloadFinishListener implements DownloadTask.Callback
{
    public final UpdateManager updater;
    public final ProgressDialog progressDialog;
    /**
     * True when downloadPath holds a patch rather than a full APK; it matches the patch flag
     * passed to startDownload.
     */
    public final boolean patch;
    public final UpdateInfo info;

    public DownloadFinishListener(UpdateManager updater,ProgressDialog progressDialog,boolean patch,UpdateInfo info)
    {
        this.updater = updater;
        this.progressDialog = progressDialog;
        this.patch = patch;
        this.info = info;
    }

    public void onDownloadFinished(boolean status,String downloadPath)
    {
        Utils.log("Yp-Log","download finish.....");

        this.progressDialog.dismiss();

        if(status)
        {
            if(this.patch)
            {
                String baseApk = this.updater.activity.getPackageCodePath();
                // The APK is written beside the patch, e.g. cache/2.1.patch gives
                // cache/2.1.patch.apk.
                String currentApk = downloadPath + ".apk";
                String patchFile = downloadPath;
                boolean result = Encrypt.bspatch(baseApk,currentApk,patchFile);
                // The patch is removed whatever the result, and no .download file remains after
                // the rename, so any retry fetches the patch from the start.
                File source = new File(patchFile);
                source.delete();

                if(result)
                {
                    downloadPath = currentApk;
                }
                else
                {
                    // A failed patch offers three ways out: fetch the patch again, fall back to
                    // the full APK, or finish the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.updater.activity);
                    builder.setTitle("下载出错");
                    builder.setMessage("下载差量升级包出错，请重试");
                    builder.setCancelable(false);
                    builder.setPositiveButton("重试", new PatchRetryClickListener(this.updater,this.info));
                    builder.setNeutralButton("下载全量包", new FullDownloadClickListener(this.updater,this.info));
                    builder.setNegativeButton("退出", new ExitClickListener(this.updater));
                    builder.show();
                    return;
                }
            }

            Uri uri;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                String authority = this.updater.activity.getPackageName() + ".fileprovider";
                uri = FileProvider.getUriForFile(this.updater.activity,authority,new File(downloadPath));
            }
            else
            {
                uri = Uri.parse("file://" + downloadPath);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the installer start from this context, and the grant flags let it open
            // the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            this.updater.activity.startActivity(intent);
        }
        else
        {
            // Retry chooses patch or full again by whether patchUrl is non-empty; the other button
            // hands the download to the browser.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.updater.activity);
            builder.setTitle("下载出错");
            builder.setMessage("是否重试?");
            builder.setCancelable(false);
            builder.setPositiveButton("重试", new RetryClickListener(this.updater,this.info));
            builder.setNegativeButton("浏览器下载", new BrowserDownloadClickListener(this.updater,this.info));
            builder.show();
        }
    }
}
