/*
 * Activity that only inflates the activity_award layout; it has no state or logic of its own.
 */
package cn.alrolin.screentranslate;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what an award supports, with the image to scan.
 */
public class AwardActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award);
    }
}
