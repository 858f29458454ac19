/*
 * Clickable span over the join-group words of the welcome text. A click starts an ACTION_VIEW
 * intent with the URI from the qq_group_url resource, which the welcome test checks after tapping
 * inside the span.
 */
package app.translate;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.alrolin.screentranslate.MainActivity;
import cn.alrolin.screentranslate.R;

/**
 * The join-group words of the welcome text: a click opens the group's join link.
 */
public class QqGroupSpan extends ClickableSpan
{
    public final MainActivity activity;

    public QqGroupSpan(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.qq_group_url))));
    }
}
