/*
 * Describes one download: source URL, target directory and file name, the listener to report to,
 * and the byte count already on disk, which the worker sets when resuming.
 */
package app.update.download;

import app.util.Utils;

import java.io.File;

public class DownloadTask
{

    public String url;
    public String saveDir;
    public String fileName;
    public Callback listener;
    public long downloadedBytes = 0;

    public final static String TAG = "DownloadTask";

    /**
     * Inner class, so instances are created through a task as task.new ProgressInfo(); its sizes
     * are int byte counts.
     */
    public class ProgressInfo
    {
        public int totalBytes;
        public int downloadedBytes;
        public int speed;
    }

    public DownloadTask(String url, String saveDir, String fileName)
    {
        Utils.log(TAG, "download url:" + url);
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        File target = new File(saveDir);
        if(!target.exists())
        {
            this.createDirectories(target);
        }
    }


    public interface Callback
    {
    }

    /**
     * Creates missing parents first by recursing up the path, then creates the directory itself.
     */
    public final void createDirectories(File createPath)
    {
        Utils.log(TAG, "mkdir " + createPath.getAbsolutePath());

        if(createPath.exists())
        {
            return;
        }

        while(!createPath.getParentFile().exists())
        {
            this.createDirectories(createPath.getParentFile());
        }

        createPath.mkdir();
    }

}
