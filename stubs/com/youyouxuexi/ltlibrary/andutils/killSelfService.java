package com.youyouxuexi.ltlibrary.andutils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.screen.RestartAppRunnable;

/**
 * Stand-in for an outside library's restart service that no registry serves: started with the
 * package name in the "PackageName" extra, it keeps it in packageName and posts
 * RestartAppRunnable, which relaunches that package and ends this process.
 */
public class killSelfService extends Service {
    public String packageName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageName = intent.getStringExtra("PackageName");
        new Handler(Looper.getMainLooper()).post(new RestartAppRunnable(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
