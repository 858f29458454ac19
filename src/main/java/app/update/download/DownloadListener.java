/*
 * Receives the worker's progress events on the main thread and forwards them to the progress
 * dialog, then reports the end of the stream to the DownloadFinishListener on the task, always
 * passing the final file path.
 */
package app.update.download;

import app.update.dialog.DownloadFinishListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class DownloadListener implements Observer<DownloadTask.ProgressInfo>
{
    public final DownloadTask task;
    public final File file;

    public DownloadListener(DownloadTask task,File file)
    {
        this.task = task;
        this.file = file;
    }


    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(DownloadTask.ProgressInfo info)
    {
        DownloadFinishListener callback = (DownloadFinishListener)task.listener;
        // Sizes are shown in KB, e.g. 5,242,880 of 10,485,760 bytes shows as 5120 of 10240.
        callback.progressDialog.setMax(info.totalBytes/1024);           //KByte
        callback.progressDialog.setProgress(info.downloadedBytes/1024); //KByte
    }

    @Override
    public void onError(Throwable e)
    {
        e.printStackTrace();
        ((DownloadFinishListener)task.listener).onDownloadFinished(false,file.getAbsolutePath());
    }

    @Override
    public void onComplete() {
        ((DownloadFinishListener)task.listener).onDownloadFinished(true,file.getAbsolutePath());
    }
}
