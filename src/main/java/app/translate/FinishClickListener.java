/*
 * Dialog button handler; the activity it finishes is read from the helper when the click happens.
 */
package app.translate;

import android.content.DialogInterface;

/**
 * Closes the screen when the user won't grant a permission.
 */
public class FinishClickListener implements DialogInterface.OnClickListener
{
    public final PermissionHelper helper;

    public FinishClickListener(PermissionHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        helper.activity.finish();
    }
}
