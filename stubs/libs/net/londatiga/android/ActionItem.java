// Replacement for the londatiga QuickAction library's ActionItem (not served by Maven Central), written from the app's callers.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: icon, title and what a tap does.
 */
public class ActionItem {
    /** Called with the tapped item's view. */
    public interface OnClickListener {
        void onClick(View view);
    }

    final Drawable icon;
    String title;
    OnClickListener listener;

    public ActionItem(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }
}
