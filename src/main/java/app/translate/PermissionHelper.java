/*
 * Checks and requests the app's runtime permissions one at a time through the held activity.
 * hasPermissions is true only when every item is granted, and requestPermissions asks only for the
 * first missing item. The order of items therefore decides both which permission is asked first
 * and its request code. The retry, settings and finish listeners act through the same helper.
 */
package app.translate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The runtime permissions the app needs; each is asked for with request code 101 plus its index.
 */
public class PermissionHelper
{
    public Activity activity;
    public PermissionCallback callback;
    /**
     * Storage is index 0 (request code 101) and phone state is index 1 (code 102); adding or
     * reordering items changes those codes.
     */
    public PermissionItem[] items = {
            new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储", "保存更新包需要存储权限，请允许"),
            new PermissionItem(Manifest.permission.READ_PHONE_STATE, "电话", "检查更新需要读取手机状态权限，请允许") };

    public PermissionHelper(Activity activity)
    {
        this.activity = activity;
    }

    public boolean hasPermissions()
    {
        for (PermissionItem item : items)
        {
            if (activity.checkSelfPermission(item.permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the first missing permission only; its result asks for the next.
     */
    public void requestPermissions()
    {
        for (int i = 0; i < items.length; i++)
        {
            if (activity.checkSelfPermission(items[i].permission) != PackageManager.PERMISSION_GRANTED)
            {
                // When every item is already granted, the loop ends without requesting anything,
                // and callback is not called here.
                activity.requestPermissions(new String[]{items[i].permission}, 101 + i);
                return;
            }
        }
    }

    public static class PermissionItem
    {
        public String permission;
        public String label;
        public String rationale;

        public PermissionItem(String permission, String label, String rationale)
        {
            this.permission = permission;
            this.label = label;
            this.rationale = rationale;
        }
    }

    public interface PermissionCallback
    {
        void onPermissionsGranted();
    }
}
