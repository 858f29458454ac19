/*
 * Drives the guide shown in a floating window. The constructor shows messages[0], and each click
 * moves on one message. The click after the last one removes the window, clears the service's
 * guideActive flag and stores false under the "guide" preference so the guide stays off.
 */
package app.translate;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.screen.FloatingWindow;

import cn.alrolin.screentranslate.App;
import cn.alrolin.screentranslate.FanyiService;

/**
 * Steps through the guide's messages; after the last one the guide closes for good.
 */
public class GuideClickListener implements View.OnClickListener
{
    public final FanyiService service;
    public final String[] messages;
    public final FloatingWindow window;
    public final TextView textView;
    public final ImageView nextButton;
    public int index = 0;

    public GuideClickListener(FanyiService service, String[] messages, FloatingWindow window, TextView textView, ImageView nextButton)
    {
        this.service = service;
        this.messages = messages;
        this.window = window;
        this.textView = textView;
        this.nextButton = nextButton;
        // messages must hold at least one entry, or this throws ArrayIndexOutOfBoundsException.
        textView.setText(messages[0]);
    }

    @Override
    public void onClick(View view)
    {
        // With three messages, the first two clicks show messages[1] and messages[2]; the third
        // makes index 3 and closes the guide.
        index++;
        if (index < messages.length)
        {
            textView.setText(messages[index]);
            return;
        }
        window.remove();
        service.guideActive = false;
        // commit writes synchronously, so the flag is stored before the click returns.
        App.instance.preferences.edit().putBoolean("guide", false).commit();
    }
}
