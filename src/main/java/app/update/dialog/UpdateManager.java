/*
 * Holds the activity, cache directory and device ID shared by the update flow, and starts each
 * download. startDownload shows a progress dialog, attaches a DownloadFinishListener to the task,
 * then runs a DownloadWorker on an I/O thread while DownloadListener receives progress and the
 * result on the main thread.
 */
package app.update.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import app.update.download.DownloadListener;
import app.update.download.DownloadTask;
import app.update.download.DownloadWorker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class UpdateManager
{
    public Activity activity;
    public File cacheDir;
    public String deviceId;
    public boolean cancelled = false;

    public UpdateManager(Activity context,String deviceId)
    {
        this.activity = context;
        this.deviceId = deviceId;
        this.cacheDir = this.activity.getExternalCacheDir();
        // null while shared storage is unavailable: the app's own cache is used then
        if(this.cacheDir == null)
        {
            this.cacheDir = this.activity.getCacheDir();
        }

        if(!this.cacheDir.exists())
        {
            this.cacheDir.mkdirs();
        }
    }

    /**
     * Called from dialog button handlers on the main thread, where the dialog can be shown. patch
     * picks patchUrl and a .patch name, otherwise downloadUrl and .apk, e.g. version 2.1 gives
     * 2.1.patch or 2.1.apk in the cache directory.
     */
    public static void startDownload(UpdateManager manager, UpdateInfo info,boolean patch)
    {
        ProgressDialog progressDialog = new ProgressDialog(manager.activity);
        progressDialog.setProgress(0);
        progressDialog.setTitle("正在下载更新包");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // This maximum holds only until the first progress event replaces it with the size in KB.
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url;
        String fileName;
        if(patch)
        {
            url = info.patchUrl;
            fileName = info.versionName + ".patch";
        }
        else
        {
            url = info.downloadUrl;
            fileName = info.versionName + ".apk";
        }


        DownloadTask task = new DownloadTask(url,manager.cacheDir.getAbsolutePath(),fileName);
        task.listener = new DownloadFinishListener(manager,progressDialog,patch,info);

        //没有指定文件名时取url最后一段
        String name = task.fileName;
        if(name == null)
        {
            name = task.url.substring(task.url.lastIndexOf("/") + 1);
        }
        // The body goes to name.download and takes the final name only after the transfer, so a
        // leftover .download lets the worker resume, while an old final file is deleted so it
        // cannot be reported as this download.
        File tempFile = new File(task.saveDir, name + ".download");
        File finalFile = new File(task.saveDir, name);
        if(finalFile.exists())
        {
            finalFile.delete();
        }

        DownloadWorker worker = new DownloadWorker(task,tempFile,finalFile);
        Observable.create(worker)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DownloadListener(task,finalFile));
    }
}
