/*
 * Relaunches a package's launcher activity, using a killSelfService as the Context, and then kills
 * the current process.
 */
package app.screen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.youyouxuexi.ltlibrary.andutils.killSelfService;

/**
 * Relaunches the app and kills the current process.
 */
public final class RestartAppRunnable implements Runnable {
  /**
   * service is both the Context used to relaunch and the source of the package name.
   */
  public final killSelfService service;

  public RestartAppRunnable(killSelfService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    Context ctx = service;
    PackageManager packageManager = ctx.getPackageManager();
    // getLaunchIntentForPackage returns null when the package has no launcher activity.
    Intent intent = packageManager.getLaunchIntentForPackage(service.packageName);
    ctx.startActivity(intent);
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
