/*
 * Downloads a DownloadTask's URL when the Observable is subscribed, resuming from a partial
 * .download file with a Range header when one exists. It streams the body into that file, emits
 * progress about once a second, then compares the bytes received with the expected total and
 * either completes or signals an error for DownloadListener to turn into the finish callback.
 */
package app.update.download;

import app.util.Utils;
import app.update.dialog.DownloadFinishListener;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadWorker implements ObservableOnSubscribe<DownloadTask.ProgressInfo>
{
    public final DownloadTask task;
    public final File tempFile;
    public final File finalFile;

    public DownloadWorker(DownloadTask task,File tempFile,File finalFile)
    {
        this.task = task;
        this.tempFile = tempFile;
        this.finalFile = finalFile;
    }

    @Override
    public void subscribe(final ObservableEmitter<DownloadTask.ProgressInfo> em) throws IOException
    {
        final Request req;

        //如果文件已存在
        try
        {
            // An existing temp file means an earlier attempt stopped part way, so its length
            // becomes the start offset, e.g. 300000 saved bytes request bytes=300000- and count as
            // downloaded.
            if(tempFile.exists())
            {
                task.downloadedBytes = tempFile.length();
                String range = "bytes=" + task.downloadedBytes + "-" ;
                System.out.println("downloaded len:" + task.downloadedBytes);

                Request.Builder builder = new Request.Builder();
                builder.url(task.url);
                builder.header("RANGE",range);
                // Identity encoding keeps the body uncompressed so its length and byte offsets
                // match the file on disk.
                builder.addHeader("Accept-Encoding", "identity");
                req = builder.build();
            }
            else
            {
                Request.Builder builder = new Request.Builder();
                builder.url(task.url);
                builder.addHeader("Accept-Encoding", "identity");
                req = builder.build();
            }
        }
        catch(Exception e)
        {
            Throwable t =  new Throwable("unknown error");
            em.onError(t);
            return;
        }

        DownloadTask.ProgressInfo info = task.new ProgressInfo();
        long startTime = System.currentTimeMillis();

        final OkHttpClient client = new OkHttpClient();
        // execute() blocks, which is why the Observable is subscribed on the I/O scheduler; an
        // IOException here reaches the observer's onError through Observable.create.
        final Response response = client.newCall(req).execute();

        FileOutputStream outputStream;
        switch(response.code())
        {
            // 200 means the whole file was sent, so the temp file is overwritten; 206 means the
            // range was honoured, so bytes are appended after the saved part.
            case 200:
                outputStream = new FileOutputStream(tempFile, false);
                break;
            case 206:
                outputStream = new FileOutputStream(tempFile, true);
                break;
            // 416 means the requested start lies past the end, so the partial file is dropped and
            // failure goes directly to the finish listener instead of through the emitter.
            case 416: //range error
                response.close();
                tempFile.delete();
                ((DownloadFinishListener)task.listener).onDownloadFinished(false,tempFile.getAbsolutePath());
                return;
            default:
                response.close();
                ((DownloadFinishListener)task.listener).onDownloadFinished(false,finalFile.getAbsolutePath());
                return;
        }

        Utils.log("Yp-Log","onResponse len:" + response.body().contentLength());
        InputStream inputStream = response.body().byteStream();

        final byte[] buf = new byte[100 * 1024]; //100K
        int len;

        // The total is the remaining body length plus the resumed offset, e.g. 700000 more bytes
        // after 300000 saved gives 1000000.
        int contentLen = (int) response.body().contentLength();
        int downloadedLen = (int) task.downloadedBytes;

        //待下载总字节数
        info.totalBytes = contentLen + (int) task.downloadedBytes;
        int timeSpeed = 0;

        try
        {
            while ((len = inputStream.read(buf)) > 0)
            {
                long endTime = System.currentTimeMillis();

                downloadedLen += len;
                outputStream.write(buf, 0, len);
                timeSpeed += len;

                if (endTime - startTime >= 1000)
                {
                    if(endTime != startTime)
                    {
                        // At most once per elapsed second, bytes per millisecond is truncated,
                        // divided by 1000 and multiplied by 1024, e.g. 2,500,000 bytes over 1000
                        // ms gives 2500, then 2.5, then a speed of 2560.
                        double managedSpeed = timeSpeed * 1.0 / (endTime - startTime);
                        managedSpeed = (int) managedSpeed * 1.0 / 1000;
                        info.speed = (int) (managedSpeed * 1024);
                        info.downloadedBytes = downloadedLen;   //已下载的字节数

                        if (!em.isDisposed())
                        {
                            em.onNext(info);
                        }
                    }

                    timeSpeed = 0;
                    startTime= endTime;
                }

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            inputStream.close();
        }

        outputStream.close();

        boolean success = false;

        Utils.log("Yp-Log","contentlen:" + contentLen + " recvedlen:" + downloadedLen);

        // Success needs every expected byte; any shortfall discards the partial file so the next
        // attempt starts from zero.
        if (info.totalBytes == downloadedLen)
        {
            success = true;
        }
        else
        {
            tempFile.delete();
        }

        // On success this gives the finished file the final name that DownloadListener reports to
        // the finish callback.
        tempFile.renameTo(finalFile);

        if(success)
        {
            if(!em.isDisposed())
            {
                em.onComplete();
            }
        }
        else
        {
            Throwable t = new Throwable("download error");
            em.onError(t);
        }
    }
}
