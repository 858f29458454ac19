package cn.alrolin.screentranslate;

import app.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android's way, App from the manifest then the launcher screen, with its stand-in server; prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        StandInServer server = Host.server(tmp.newFolder("packages"), 0, "", "");
        MainActivity main = Host.mainScreen(true);
        Host.until(() -> false);
        // Printed before the click, so the output shows the screen as it first launched.
        System.out.println("== main screen\n" + Host.texts(main.getWindow().getDecorView()));
        main.findViewById(R.id.button_start).performClick();
        // The service is fetched only after the click, from the main activity that started it.
        FanyiService service = Host.startService(main);
        System.out.println("== FanyiService running, its windows\ntray at (" + service.trayWindow.layoutParams.x + ", "
                + service.trayWindow.layoutParams.y + "), icon " + service.trayIcon.getContentDescription() + ": "
                + Host.texts(service.trayView) + "selection overlay showing: " + service.selectionWindow.isShowing()
                + ", screen capture ready: " + service.capture.isReady);
        server.stop();
    }
}
