/*
 * Main screen of a screen translation app. It withholds its layout until the runtime permissions
 * in PermissionHelper are granted, then lets the user pick source and target languages, which are
 * stored in shared preferences. Starting translation needs two more grants first: overlay drawing
 * and screen-capture consent. ensurePermissions asks for whichever is missing, onActivityResult
 * stores the capture consent and retries, and once both are present FanyiService is started and
 * the activity finishes. onResume refreshes the permission status colors, retries a start the user
 * asked for earlier, and runs an update check in the background.
 */
package cn.alrolin.screentranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.translate.ActivityResultObserver;
import app.translate.AuthorInfoTask;
import app.translate.FinishClickListener;
import app.translate.OpenSettingsListener;
import app.translate.PermissionHelper;
import app.translate.QqGroupSpan;
import app.translate.RetryClickListener;

import app.util.Utils;

import app.update.dialog.UpdateChecker;
import app.update.dialog.UpdateManager;
import app.update.dialog.VersionCheckTask;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

public class MainActivity extends Activity
{
    public static final int NO_REQUEST_CODE = 0;
    /**
     * Set when Start is pressed before both grants exist. onResume and onActivityResult start the
     * service once ensurePermissions returns true, and any request result other than RESULT_OK
     * clears it.
     */
    public boolean startPending = false;

    public TextView welcomeText;
    public Button permissionButton;
    public Button awardButton;

    public TextView overlayStatus;
    public TextView screenCaptureStatus;

    public TextView srcText;
    public TextView targetText;
    public View switchView;

    public PermissionHelper permissionHelper;
    /**
     * Becomes true only at the end of setupUi. onResume checks it so it never touches views or
     * updater while the permission dialog is still pending and those fields are null.
     */
    public boolean initialized = false;

    /**
     * Assigned near the end of setupUi and dereferenced in onResume without a null check, which
     * relies on the initialized guard.
     */
    public UpdateManager updater;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        permissionHelper = new PermissionHelper(this);
        // The callback must be assigned before any request, so that a later grant in
        // onRequestPermissionsResult can build the UI.
        permissionHelper.callback = new PermissionHelper.PermissionCallback()
        {
            @Override
            public void onPermissionsGranted()
            {
                setupUi();
            }
        };

        // Without the permissions nothing is inflated here, so every view field stays null until
        // the grant callback runs setupUi.
        if (permissionHelper.hasPermissions())
        {
            setupUi();
        }
        else
        {
            permissionHelper.requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper helper = permissionHelper;
        // Only results for request codes 101 and 102 are handled, and only the first permission's
        // grant result is inspected. An interrupted request brings no results and is left alone.
        if ((requestCode == 101 || requestCode == 102) && grantResults.length > 0)
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // denied: explain and ask again, or send the user to the app settings
                Activity activity = helper.activity;
                String permission = permissions[0];
                String message = null;
                AlertDialog.Builder builder;
                // If the system still allows a rationale, show the matching item's rationale and
                // ask again. Otherwise the user must enable the permission in the app settings,
                // and the item's label is named in the message. If no item matches the permission,
                // message stays null.
                if (activity.shouldShowRequestPermissionRationale(permission))
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(helper.activity).setTitle("权限申请");
                    PermissionHelper.PermissionItem[] items = helper.items;
                    if (items != null)
                    {
                        for (PermissionHelper.PermissionItem item : items)
                        {
                            if (item != null)
                            {
                                String itemPermission = item.permission;
                                if (itemPermission != null && itemPermission.equals(permission))
                                {
                                    message = item.rationale;
                                    break;
                                }
                            }
                        }
                    }
                    builder = dialog.setMessage(message).setPositiveButton("确定", new RetryClickListener(helper));
                }
                else
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(helper.activity).setTitle("权限申请");
                    StringBuilder text = new StringBuilder("请在打开的窗口的权限中开启");
                    PermissionHelper.PermissionItem[] items = helper.items;
                    if (items != null)
                    {
                        for (PermissionHelper.PermissionItem item : items)
                        {
                            if (item != null)
                            {
                                String itemPermission = item.permission;
                                if (itemPermission != null && itemPermission.equals(permission))
                                {
                                    message = item.label;
                                    break;
                                }
                            }
                        }
                    }
                    builder = dialog.setMessage(text.append(message).append("权限，以正常使用本应用").toString())
                            .setPositiveButton("去设置", new OpenSettingsListener(helper))
                            .setNegativeButton("取消", new FinishClickListener(helper));
                }
                // The dialog cannot be dismissed, so the user has to choose retry, settings or
                // cancel, each handled by its listener.
                builder.setCancelable(false);
                builder.show();
            }
            else if (helper.hasPermissions())
            {
                PermissionHelper.PermissionCallback callback = helper.callback;
                if (callback != null)
                {
                    callback.onPermissionsGranted();
                }
            }
            else
            {
                helper.requestPermissions();
            }
        }
    }

    public final void setupUi()
    {
        // The layout is set here rather than in onCreate, so the screen appears only after
        // permissions are granted.
        setContentView(R.layout.activity_main);

        permissionButton = this.findViewById(R.id.button_permission);
        awardButton = this.findViewById(R.id.button_award);

        overlayStatus = this.findViewById(R.id.textView_permission_overlay);
        screenCaptureStatus = this.findViewById(R.id.textView_permission_screencap);
        // Must follow the two findViewById calls above, because updatePermissionColors writes to
        // both status views.
        updatePermissionColors();

        welcomeText = this.findViewById(R.id.textView_welcome);

        Button start = this.findViewById(R.id.button_start);
        start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If a grant is missing, ensurePermissions has just launched a request, so the
                // start is remembered and resumed when the result comes back.
                if (ensurePermissions())
                {
                    startTranslateService();
                }
                else
                {
                    startPending = true;
                }
            }
        });
        permissionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only requests missing grants. Even when both are present, this button never
                // starts the service.
                ensurePermissions();
            }
        });
        AuthorInfoTask task = new AuthorInfoTask(this);
        // The author info task runs on an io thread and its result is delivered to
        // ActivityResultObserver on the main thread; welcomeText is already assigned above.
        Observable.create(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ActivityResultObserver(this));
        awardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainActivity.this, AwardActivity.class);
                startActivity(intent);
            }
        });

        sourceLang = App.getSourceLanguage();
        targetLang = App.getTargetLanguage();

        srcText = findViewById(R.id.textView_src);
        targetText = findViewById(R.id.textView_target);
        srcText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Maps the displayed name back to its language code by a linear search over the
                // values. If no value matches, sourceLang keeps its previous code, and that code
                // is still saved. commit writes synchronously.
                for (Map.Entry<String, String> entry : FanyiService.LANGUAGES.entrySet())
                {
                    if (entry.getValue().equals(editable.toString()))
                    {
                        sourceLang = entry.getKey();
                        break;
                    }
                }
                SharedPreferences.Editor editor = App.instance.preferences.edit();
                editor.putString("LAN_SRC", sourceLang);
                editor.commit();
            }
        });
        targetText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Same reverse lookup as the source watcher, saved under LAN_TARGET.
                for (Map.Entry<String, String> entry : FanyiService.LANGUAGES.entrySet())
                {
                    if (entry.getValue().equals(editable.toString()))
                    {
                        targetLang = entry.getKey();
                        break;
                    }
                }
                SharedPreferences.Editor editor = App.instance.preferences.edit();
                editor.putString("LAN_TARGET", targetLang);
                editor.commit();
            }
        });
        sourceLang = App.getSourceLanguage();
        targetLang = App.getTargetLanguage();

        // These setText calls fire the watchers just attached, which find the same codes and store
        // them again.
        srcText.setText(FanyiService.LANGUAGES.get(sourceLang));
        targetText.setText(FanyiService.LANGUAGES.get(targetLang));

        switchView = findViewById(R.id.imageView_switch);
        switchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // the text watchers store the swapped languages
                String source = sourceLang;
                String target = targetLang;

                // Both codes are copied before any setText because the srcText watcher overwrites
                // sourceLang at once. With source en and target zh, srcText gets zh's name so
                // sourceLang becomes zh, then targetText gets en's name from the saved copy so
                // targetLang becomes en.
                srcText.setText(FanyiService.LANGUAGES.get(target));
                targetText.setText(FanyiService.LANGUAGES.get(source));
            }
        });
        srcText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The choices offered are the display names, the same strings the text watchers
                // match against.
                Utils.showPicker(srcText, FanyiService.LANGUAGES.values());
            }
        });
        targetText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.showPicker(targetText, FanyiService.LANGUAGES.values());
            }
        });
        // Set before the cleanup below, which may return early. updater is also assigned before
        // that return, so onResume can rely on both.
        initialized = true;

        UpdateManager manager = new UpdateManager(this, App.instance.deviceId);
        updater = manager;

        // remove a downloaded update package once it has been installed
        File[] files = manager.cacheDir.listFiles();
        // listFiles returns null when the cache directory is missing or cannot be read, and then
        // the cleanup is skipped.
        if (files != null)
        {
            try
            {
                // A cached archive whose package name and versionCode equal the installed app's
                // has already been installed. Only the first such file is deleted, and the return
                // ends setupUi there.
                int versionCode = manager.activity.getPackageManager().getPackageInfo(manager.activity.getPackageName(), 0).versionCode;
                for (File file : files)
                {
                    PackageInfo archiveInfo = manager.activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    if (archiveInfo != null && archiveInfo.packageName.equals(manager.activity.getPackageName())
                            && archiveInfo.versionCode == versionCode)
                    {
                        file.delete();
                        Toast.makeText(manager.activity, "更新成功,已删除更新包:" + file.getAbsoluteFile(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String sourceLang;
    public String targetLang;

    /**
     * Uses R.string.welcome when the content is null or empty. A clickable span is added only when
     * the join-group text occurs; for example, at index 10 with length 6 it covers characters 10
     * to 16. If the text does not occur, welcomeText is left unchanged.
     */
    public static void showWelcome(MainActivity activity, String welcomeContent)
    {
        String resultWelcome = TextUtils.isEmpty(welcomeContent) ? activity.getResources().getString(R.string.welcome) : welcomeContent;

        String group = activity.getResources().getString(R.string.joinQQGroup);
        int qqStart = resultWelcome.indexOf(group);
        if (qqStart != -1)
        {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(resultWelcome);
            spannableStringBuilder.setSpan(new QqGroupSpan(activity), qqStart, qqStart + group.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            activity.welcomeText.setText(spannableStringBuilder);
            activity.welcomeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also runs on first launch and on return from settings or permission screens,
        // and only after setupUi are the views and updater present.
        if (initialized)
        {
            updatePermissionColors();
            // Covers the return from the overlay settings screen, where a pending start can now
            // proceed.
            if (startPending)
            {
                if (ensurePermissions())
                {
                    startTranslateService();
                }
            }
            UpdateManager manager = updater;
            // Skipped once the user chose to be reminded later.
            if (!manager.cancelled)
            {
                try
                {
                    PackageInfo packageInfo = manager.activity.getPackageManager().getPackageInfo(manager.activity.getPackageName(), 0);
                    // The int versionCode is widened to long for the check task.
                    long versionCode = packageInfo.versionCode;
                    VersionCheckTask checkTask = new VersionCheckTask(manager, packageInfo, versionCode);
                    // The version check runs on an io thread and UpdateChecker gets its result on
                    // the main thread.
                    Single.fromCallable(checkTask).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new UpdateChecker(manager));
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void startTranslateService()
    {
        Intent service = new Intent(MainActivity.this, FanyiService.class);
        // Passes the stored screen-capture consent to the service under key_result. finish closes
        // this screen once the service is asked to start.
        service.putExtra("key_result", App.instance.intent);
        startService(service);
        finish();
    }

    public final boolean ensurePermissions()
    {
        // Returns true only when overlays are allowed and a capture consent is stored. Each call
        // launches at most one request: the overlay settings screen (code 2) first, and the
        // capture prompt (code 1) only after overlays are allowed. With neither grant, the first
        // call opens overlay settings, and a later call asks for capture.
        boolean overlayGain = true;
        if (!Settings.canDrawOverlays(this))
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 2);
            overlayGain = false;
        }

        if (overlayGain)
        {
            // The consent kept in App.instance.intent outlives this activity. Once it is stored,
            // no new capture prompt is shown.
            if (App.instance.intent == null)
            {
                MediaProjectionManager mpManager = (MediaProjectionManager)getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = mpManager.createScreenCaptureIntent();
                startActivityForResult(intent, 1);
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
            {
                if (resultCode != RESULT_OK)
                {
                    Toast.makeText(this, "未获得截屏权限，无法开启翻译服务", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // This stored consent is what ensurePermissions, updatePermissionColors and
                    // startTranslateService read.
                    App.instance.intent = data;
                }
            }
            break;
            case 2:
            {
                // The result code from the overlay settings screen is not relied on; the current
                // overlay permission is checked instead.
                warnOverlayDenied();
            }
            break;
        }
        // After a successful result, ensurePermissions is run again, which may chain to the next
        // request, for example from overlay to capture. The service starts only if a start was
        // pending, and any other result drops the pending start.
        if (resultCode == RESULT_OK)
        {
            if (ensurePermissions())
            {
                if (startPending)
                {
                    startTranslateService();
                }
            }
        }
        else
        {
            startPending = false;
        }
    }

    public final void warnOverlayDenied()
    {
        if (!Settings.canDrawOverlays(this))
        {
            Toast.makeText(this, "未获得悬浮窗权限，无法开启翻译服务", Toast.LENGTH_SHORT).show();
        }
    }

    public final void updatePermissionColors()
    {
        // Red marks a missing grant and dark gray a present one.
        if (!Settings.canDrawOverlays(this))
        {
            overlayStatus.setTextColor(Color.RED);
        }
        else
        {
            overlayStatus.setTextColor(Color.DKGRAY);
        }

        // Capture counts as granted as soon as a consent intent is stored, without asking the
        // system again.
        if (App.instance.intent == null)
        {
            screenCaptureStatus.setTextColor(Color.RED);
        }
        else
        {
            screenCaptureStatus.setTextColor(Color.DKGRAY);
        }
    }
}
