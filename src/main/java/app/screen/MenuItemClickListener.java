package app.screen;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Sets the clicked menu item's title on a TextView and moves focus to its next-down view.
 */
public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final TextView textView;

    public MenuItemClickListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        textView.setText(item.getTitle());

        // With no next-focus-down id set this is View.NO_ID, findViewById returns null, and focus
        // stays where it is.
        int nextFocusDownId = textView.getNextFocusDownId();
        View nextFocusDown = textView.getRootView().findViewById(nextFocusDownId);
        if (nextFocusDown != null) {
            nextFocusDown.requestFocus();
        }
        // Returning true marks the click as handled.
        return true;
    }
}
