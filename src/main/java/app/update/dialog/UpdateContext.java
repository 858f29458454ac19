/*
 * Pairs the context the update dialog is built on with a marker-interface listener that the button
 * handlers cast back to UpdateResponder.
 */
package app.update.dialog;

import android.content.Context;

public class UpdateContext
{
    public Context context;
    public UpdateContextListener listener;

    public UpdateContext(Context context,UpdateContextListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public static interface UpdateContextListener
    {

    }
}
