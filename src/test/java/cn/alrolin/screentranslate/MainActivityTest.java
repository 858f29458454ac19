/*
 * Tests MainActivity's duties as Android drives them: the runtime-permission gate, the overlay and
 * capture grants, starting the service, language choice, the award screen and removal of a
 * leftover update package. setUp clears statics and points HTTP at no running server, so the
 * update check on resume reaches no server. answer replays the platform's permission result
 * through the activity's own result dispatch, so onRequestPermissionsResult runs as it would on a
 * device.
 */
package cn.alrolin.screentranslate;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** MainActivity's jobs, each from its start as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.server(null, 0, "", "");
    }

    static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String shows(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int asked(MainActivity main) {
        // The request code of the last permission request: 101 for storage, 102 for phone state.
        return shadowOf(main).getLastRequestedPermission().requestCode;
    }

    /** Android answering the last permission request; returns the dialog then shown. */
    static AlertDialog answer(MainActivity main, String permission, int result) {
        Intent data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Results of Activity.requestPermissions arrive through dispatchActivityResult with this
        // who string and these extras.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked(main), RESULT_OK, data);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void permissionGate() {
        MainActivity main = launch().get();
        ShadowActivity s = shadowOf(main);
        ShadowApplication app = shadowOf(main.getApplication());
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Storage is asked for first and phone state only after storage is granted; the start
        // button does not exist until both are granted.
        assertEquals(101, asked(main));
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(main, WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        assertEquals(102, asked(main));
        assertNull(main.findViewById(R.id.button_start));

        pm.setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        // When a rationale is due, a denial shows an explanation dialog whose positive button asks
        // again as a new request with code 102.
        AlertDialog d = answer(main, READ_PHONE_STATE, PERMISSION_DENIED);
        assertEquals("权限申请", shadowOf(d).getTitle().toString());
        assertEquals("检查更新需要读取手机状态权限，请允许", shadowOf(d).getMessage().toString());
        Object asked = s.getLastRequestedPermission();
        Host.press(d, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(asked, s.getLastRequestedPermission());
        assertEquals(102, asked(main));
        // Empty arrays are what an interrupted request returns, and the call must not throw on
        // them.
        main.onRequestPermissionsResult(102, new String[0], new int[0]); // interrupted: no results

        pm.setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        // Without a rationale, the dialog's positive button opens this app's details settings
        // instead.
        d = answer(main, READ_PHONE_STATE, PERMISSION_DENIED);
        assertEquals("请在打开的窗口的权限中开启电话权限，以正常使用本应用", shadowOf(d).getMessage().toString());
        Host.press(d, AlertDialog.BUTTON_POSITIVE);
        Intent settings = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.alrolin.screentranslate", settings.getDataString());
        app.grantPermissions(READ_PHONE_STATE);
        answer(main, READ_PHONE_STATE, PERMISSION_GRANTED);
        assertNotNull(main.findViewById(R.id.button_start));

        // A new launch with phone state denied; the negative button of the dialog shown after the
        // denial finishes it.
        app.denyPermissions(READ_PHONE_STATE);
        MainActivity other = launch().get();
        Host.press(answer(other, READ_PHONE_STATE, PERMISSION_DENIED), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    static void colors(MainActivity main, int overlay, int capture) {
        // RED while a grant is missing, DKGRAY once it is given.
        assertEquals(overlay, main.overlayStatus.getCurrentTextColor());
        assertEquals(capture, main.screenCaptureStatus.getCurrentTextColor());
    }

    static int nextRequest(MainActivity main) {
        return shadowOf(main).getNextStartedActivityForResult().requestCode;
    }

    @Test
    public void grants() throws Exception {
        Host.grantRuntime();
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        colors(main, Color.RED, Color.RED);
        click(main, R.id.button_permission);
        // The overlay is asked for first, with request code 2, and a cancel shows a toast.
        assertEquals(2, nextRequest(main));
        main.onActivityResult(2, RESULT_CANCELED, null);
        assertEquals("未获得悬浮窗权限，无法开启翻译服务", ShadowToast.getTextOfLatestToast());
        Host.grantOverlay();
        // The statuses refresh on resume, so the grant shows after pause and resume.
        c.pause().resume();
        colors(main, Color.DKGRAY, Color.RED);
        click(main, R.id.button_permission);
        // With the overlay granted, the button asks for capture with request code 1, and an OK
        // stores the grant intent in App.instance.
        assertEquals(1, nextRequest(main));
        main.onActivityResult(1, RESULT_CANCELED, null);
        assertEquals("未获得截屏权限，无法开启翻译服务", ShadowToast.getTextOfLatestToast());
        Intent grant = Host.projectionGrant();
        main.onActivityResult(1, RESULT_OK, grant);
        assertSame(grant, App.instance.intent);
        c.pause().resume();
        colors(main, Color.DKGRAY, Color.DKGRAY);
    }

    static void started(MainActivity main, Intent grant) {
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(FanyiService.class.getName(), service.getComponent().getClassName());
        assertSame(grant, service.getParcelableExtra("key_result"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void start() throws Exception {
        Host.grantRuntime();
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        click(main, R.id.button_start);
        // Cancelling the overlay request clears startPending, so granting it later and resuming
        // starts nothing.
        main.onActivityResult(nextRequest(main), RESULT_CANCELED, null);
        assertFalse(main.startPending);
        Host.grantOverlay();
        c.pause().resume();
        assertNull(shadowOf(main).getNextStartedService());

        click(main, R.id.button_start);
        Intent grant = Host.projectionGrant();
        // With the overlay given, Start asks for capture, and the grant starts the service and
        // finishes the screen.
        main.onActivityResult(nextRequest(main), RESULT_OK, grant);
        started(main, grant);
        // A new launch reuses the stored grant and starts the service at once.
        click(main = launch().get(), R.id.button_start);
        started(main, grant);

        // With the overlay revoked, Start waits for it; granting it and resuming then start the
        // service, because the request is still pending.
        ShadowSettings.setCanDrawOverlays(false);
        click(main = (c = launch()).get(), R.id.button_start);
        Host.grantOverlay();
        c.pause().resume();
        started(main, grant);
    }

    static void pick(MainActivity main, int id, String name) {
        click(main, id);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // names.add is false for a repeated title, so only the first item with the wanted
            // title is clicked, and the set checks that exactly three distinct titles are offered.
            if (names.add(item.getTitle().toString()) && name.equals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        assertEquals(Set.of("中文", "英语", "日语"), names);
    }

    static void languages(MainActivity main, String shown, String stored) {
        assertEquals(shown, shows(main, R.id.textView_src) + " " + shows(main, R.id.textView_target));
        assertEquals(stored, App.getSourceLanguage() + " " + App.getTargetLanguage());
    }

    @Test
    public void languages() throws Exception {
        MainActivity main = Host.mainScreen(false);
        languages(main, "英语 中文", "en zh");
        pick(main, R.id.textView_src, "日语");
        pick(main, R.id.textView_target, "英语");
        // Choices are shown by name and stored as codes, and a new launch shows them again.
        languages(main, "日语 英语", "jp en");
        languages(main = launch().get(), "日语 英语", "jp en");
        // The switch swaps source and target in both the views and storage.
        click(main, R.id.imageView_switch);
        languages(main, "英语 日语", "en jp");
    }

    @Test
    public void award() throws Exception {
        MainActivity main = Host.mainScreen(false);
        click(main, R.id.button_award);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AwardActivity.class.getName(), intent.getComponent().getClassName());
        // The award intent names AwardActivity, and starting it shows the award text and an image.
        AwardActivity award = Robolectric.buildActivity(AwardActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.award_text), shows(award, R.id.textView_award));
        assertNotNull(((ImageView) award.findViewById(R.id.imageView_award)).getDrawable());
    }

    @Test
    public void updatePackageCleanUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalCacheDir();
        File apk = new File(dir, "1-1.0.apk"), other = new File(dir, "2-2.0.apk");
        // The build's packaged resources parse as an archive with versionCode 1, which the test
        // checks before relying on it.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        Files.write(other.toPath(), "not a package".getBytes());
        assertEquals(1, context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionCode);
        // Launching the main screen deletes the readable package, keeps the file that is not a
        // package, and shows a toast naming the deleted file.
        Host.mainScreen(false);
        assertFalse(apk.exists());
        assertTrue(other.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新成功,已删除更新包:"));
    }
}
