/*
 * Static UI helpers. log writes at debug level through Log.d. showPicker anchors a PopupMenu on
 * the view, adds the names in the collection's iteration order and lets a MenuItemClickListener
 * for that view handle the choice. Duplicate names give duplicate items.
 */
package app.util;

import android.util.Log;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.screen.MenuItemClickListener;

import java.util.Collection;

/**
 * The app's log and its popup picker.
 */
public class Utils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Shows the names in a popup menu anchored on the view; the chosen name is set on the view.
     */
    public static void showPicker(TextView view, Collection<String> names) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        for (String name : names) {
            popup.getMenu().add(name);
        }
        popup.setOnMenuItemClickListener(new MenuItemClickListener(view));
        popup.show();
    }
}
