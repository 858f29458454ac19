/*
 * Robolectric tests that run MainActivity and FanyiService against a local StandInServer set up
 * through Host. One checks the welcome text with its clickable join-group span. The other checks
 * translation of the service's edit box, including the failure hint once the server's key no
 * longer matches the app's sign.
 */
package app.translate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.TextView;

import app.server.StandInServer;

import cn.alrolin.screentranslate.FanyiService;
import cn.alrolin.screentranslate.Host;
import cn.alrolin.screentranslate.MainActivity;
import cn.alrolin.screentranslate.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome text and the translation, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTranslateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    /**
     * Each test must assign server, since stop is called on it here.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    static QqGroupSpan[] spans(MainActivity main) {
        CharSequence t = main.welcomeText.getText();
        // Returns an empty array while the text is not a Spanned, so waiting conditions can call
        // it without a cast failure.
        return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), QqGroupSpan.class) : new QqGroupSpan[0];
    }

    @Test
    public void welcome() throws Exception {
        String group = app.getString(R.string.joinQQGroup), text = "新版上线！" + group + "一起聊聊。";
        // With this server setup, the screen ends up with the default welcome text, which still
        // carries exactly one span.
        Host.server(null, 0, "", "");
        MainActivity down = Host.mainScreen(false);
        Host.until(() -> spans(down).length > 0);
        assertEquals(1, spans(down).length);
        assertEquals(app.getString(R.string.welcome), down.welcomeText.getText().toString());

        server = Host.server(tmp.newFolder(), 0, "", text);
        MainActivity main = Host.mainScreen(false);
        Host.until(() -> main.welcomeText.getText().toString().equals(text));
        Spanned s = (Spanned) main.welcomeText.getText();
        QqGroupSpan span = spans(main)[0];
        // The span must cover exactly the joinQQGroup words inside the fetched text.
        assertEquals(text.indexOf(group), s.getSpanStart(span));
        assertEquals(text.indexOf(group) + group.length(), s.getSpanEnd(span));
        // the user taps the join-group words
        TextView v = main.welcomeText;
        Layout l = v.getLayout();
        // One character into the span and 2 px below its line top is a point inside the link; a
        // DOWN followed by an UP there makes a click.
        int at = s.getSpanStart(span) + 1;
        float x = v.getTotalPaddingLeft() + l.getPrimaryHorizontal(at);
        float y = v.getTotalPaddingTop() + l.getLineTop(l.getLineForOffset(at)) + 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The click starts a view intent for the qq_group_url resource.
        assertEquals(app.getString(R.string.qq_group_url), i.getDataString());
    }

    @Test
    public void translate() throws Exception {
        server = Host.server(tmp.newFolder(), 0, "", "");
        MainActivity main = Host.mainScreen(true);
        // The target language is chosen by its display name from FanyiService.LANGUAGES.
        main.targetText.setText(FanyiService.LANGUAGES.get("jp"));
        main.findViewById(R.id.button_start).performClick();
        FanyiService service = Host.startService(main);
        TextView out = service.translatedText;
        service.sourceEdit.setText("Good");
        // The text changes twice; after 500 ms of main-looper time, the result holds the final
        // text's two lines, each translated and joined by a newline.
        service.sourceEdit.setText("Good morning\nSee you");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.until(() -> out.length() > 0);
        assertEquals("[jp] Good morning\n[jp] See you", out.getText().toString());

        server.stop(); // Baidu now refuses the app's sign
        // The new server keeps Host.APPID but uses a different key, so the sign computed in
        // BaiduTranslateTask no longer matches and the reply carries an error code.
        server = new StandInServer(0, tmp.newFolder(), 0, "", "", Host.APPID, "another-key");
        // Requests reach the new server's port through the http.proxyPort system property.
        System.setProperty("http.proxyPort", Integer.toString(server.start()));
        service.sourceEdit.setText("Good night");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.until(() -> out.getHint() != null && out.getHint().length() > 0);
        // The failure shows as the translate_failed hint, with the text emptied.
        assertEquals(app.getString(R.string.translate_failed), out.getHint().toString());
        assertEquals("", out.getText().toString());
    }
}
