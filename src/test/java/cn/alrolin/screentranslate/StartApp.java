package cn.alrolin.screentranslate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Android's way, App from the manifest then the launcher screen; prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.server(null, 0, "", "");
        Host.grantRuntime();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> false);
        System.out.println("== main screen\n" + Host.texts(main.getWindow().getDecorView()));
    }
}
