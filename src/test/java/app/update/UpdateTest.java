/*
 * Drives the app's update flow end to end. Each test serves files from a temporary folder through
 * a local HTTP server and launches MainActivity, whose resume runs the update check. It then
 * presses dialog buttons and compares the bytes that reach the package installer with v2. start
 * and next poll the main looper through Host.until, so background checks and downloads finish
 * before any assertion runs. tearDown stops server unconditionally, so every test must assign it.
 */
package app.update;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.server.StandInServer;

import cn.alrolin.screentranslate.Host;
import cn.alrolin.screentranslate.MainActivity;
import cn.alrolin.screentranslate.R;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update jobs against the stand-in update server: check, dialog, download, patch, installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A new folder per test, deleted afterwards, so a package or patch written by one test is
     * never served in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    ActivityController<MainActivity> screen;
    MainActivity main;
    File dir;
    /**
     * The new version's package. Whether it arrives whole, patched or resumed, the bytes handed to
     * the installer must equal this array.
     */
    byte[] v2 = new byte[300_000];

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        dir = tmp.newFolder();
        new Random(2).nextBytes(v2);
        // failedDownload deletes this file after the dialog appears, and its name is the last
        // segment of the browser fallback URL.
        Files.write(new File(dir, "2-2.0.apk").toPath(), v2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server with this level, then the main screen as launched (onResume checks). */
    AlertDialog start(int level, String log) throws Exception {
        server = Host.server(dir, level, log, "");
        Host.grantRuntime();
        // setup() runs create, start and resume, and the resume is what starts the update check.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        return next(null);
    }

    /** The next dialog other than the progress dialog shown after old. */
    static AlertDialog next(AlertDialog old) throws Exception {
        // Both tests are needed because ProgressDialog extends AlertDialog: without the second
        // one, the download's progress dialog would be returned. Host.until gives up after about 6
        // s without failing, so on a timeout this returns whatever is latest and the caller's
        // assertion fails.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != old
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The package the installer was handed: the file its content URI names (external-cache-path "updates"). */
    byte[] installed() throws Exception {
        // The installer is started only after background work, so this waits for a queued intent;
        // peek leaves it queued for getNextStartedActivity.
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        String name = i.getData().getLastPathSegment();
        assertEquals("content://cn.alrolin.screentranslate.fileprovider/updates/" + name, i.getDataString());
        return Files.readAllBytes(new File(main.getExternalCacheDir(), name).toPath());
    }

    @Test
    public void fullPackage() throws Exception {
        AlertDialog d = start(1, "Faster OCR\nNew languages");
        // At level 1 with a two-line log, the version name shows as 2.0 and each log line becomes
        // a bullet line ending in a newline.
        assertEquals("2.0", ((TextView) d.findViewById(R.id.textView_versionname)).getText().toString());
        assertEquals("• Faster OCR\n• New languages\n", ((TextView) d.findViewById(R.id.textView_updatelog)).getText().toString());
        assertEquals("稍等提示", d.getButton(BUTTON_NEGATIVE).getText());
        Host.press(d, BUTTON_POSITIVE);
        // The progress dialog appears as soon as the button is pressed, and by the time the
        // installer starts it has been dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertArrayEquals(v2, installed());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void patch() throws Exception {
        // the installed package (here Robolectric's resource apk) and a patch from it to the new one
        File base = new File(RuntimeEnvironment.getApplication().getPackageCodePath());
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Diff.diff writes a patch that turns the bytes at the app's own code path into v2, and
        // the folder serves it as 1-2.patch.
        Diff.diff(Files.readAllBytes(base.toPath()), v2, p);
        Files.write(new File(dir, "1-2.patch").toPath(), p.toByteArray());
        AlertDialog d = start(2, "Required");
        // At level 2 the negative button is gone, unlike at level 1 in fullPackage.
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).getVisibility());
        Host.press(d, BUTTON_POSITIVE);
        assertArrayEquals(v2, installed());
        // No whole package named 2.0.apk remains in updater.cacheDir after the patched install.
        assertFalse(new File(main.updater.cacheDir, "2.0.apk").exists());
    }

    @Test
    public void badPatch() throws Exception {
        // Three bytes are not a valid patch, so every attempt to apply it fails and shows the
        // error dialog.
        Files.write(new File(dir, "1-2.patch").toPath(), new byte[]{1, 2, 3});
        AlertDialog d = start(1, "");
        Host.press(d, BUTTON_POSITIVE);
        AlertDialog e = next(d);
        assertEquals("下载差量升级包出错，请重试", message(e));
        // Positive retries the patch, which fails the same way.
        Host.press(e, BUTTON_POSITIVE);
        AlertDialog again = next(e);
        assertEquals("下载差量升级包出错，请重试", message(again));
        // Neutral falls back to the full package, which is then handed to the installer as v2.
        Host.press(again, BUTTON_NEUTRAL);
        assertArrayEquals(v2, installed());
        // Nothing was really installed, so the next resume offers the update again, and this time
        // the failure dialog's negative button finishes the activity.
        screen.pause().resume();
        d = next(again);
        Host.press(d, BUTTON_POSITIVE);
        e = next(d);
        assertEquals("退出", e.getButton(BUTTON_NEGATIVE).getText());
        Host.press(e, BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void laterAndNothingNew() throws Exception {
        // Level 0 offers nothing, so no dialog exists after settling. The old server is stopped
        // before the level-1 one is assigned, because tearDown stops only the last one.
        server = Host.server(dir, 0, "", "");
        Host.grantRuntime();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // When nothing should happen there is no event to wait for, so settle just lets 1.5 s pass
        // while running the looper.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop();
        // Host.server rewrites the proxy properties, so the next resume's check reaches this
        // server.
        server = Host.server(dir, 1, "", "");
        screen.pause().resume();
        AlertDialog d = next(null);
        Host.press(d, BUTTON_NEGATIVE);
        screen.pause().resume();
        settle();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    static void settle() throws Exception {
        // At least 1.5 s of wall time, well inside until's cap of 300 rounds of 20 ms, so the wait
        // always ends on time rather than on the cap.
        long end = System.currentTimeMillis() + 1500;
        Host.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void failedDownload() throws Exception {
        AlertDialog d = start(1, "");
        // The file is removed after the check has succeeded, so only the download fails.
        new File(dir, "2-2.0.apk").delete();
        Host.press(d, BUTTON_POSITIVE);
        AlertDialog e = next(d);
        assertEquals("是否重试?", message(e));
        assertEquals("重试", e.getButton(BUTTON_POSITIVE).getText());
        Host.press(e, BUTTON_POSITIVE);
        AlertDialog again = next(e);
        // After the second failure the dialog offers a browser download instead, opening the
        // package's URL on the server.
        assertEquals("浏览器下载", again.getButton(BUTTON_NEGATIVE).getText());
        Host.press(again, BUTTON_NEGATIVE);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://www.updates.example/update/files/2-2.0.apk", i.getDataString());
    }

    /** Shared storage unmounted. */
    public static class NoSharedStorage extends MainActivity {
        @Override
        public File getExternalCacheDir() {
            return null;
        }
    }

    @Test
    public void packageInTheAppsOwnCacheWithoutSharedStorage() throws Exception {
        server = Host.server(dir, 1, "", "");
        Host.grantRuntime();
        main = Robolectric.buildActivity(NoSharedStorage.class).setup().get();
        Host.press(next(null), BUTTON_POSITIVE);
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("content://cn.alrolin.screentranslate.fileprovider/updates_cache/2.0.apk",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertArrayEquals(v2, Files.readAllBytes(new File(main.getCacheDir(), "2.0.apk").toPath()));
    }

    @Test
    public void resumedDownload() throws Exception {
        AlertDialog d = start(1, "");
        // A partial file holding the first 100,000 of the 300,000 bytes, with the .download
        // suffix. After the install it must be gone, and the installed bytes must still equal v2.
        File part = new File(main.updater.cacheDir, "2.0.apk.download");
        Files.write(part.toPath(), Arrays.copyOf(v2, 100_000));
        Host.press(d, BUTTON_POSITIVE);
        assertArrayEquals(v2, installed());
        assertFalse(part.exists());
    }
}
