// Replacement for the londatiga QuickAction library's QuickAction popup (not served by Maven Central),
// written from the app's callers. Views are built in code.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup below an anchor view listing action items side by side. Tapping an item closes the
 * popup and runs the item's listener.
 */
public class QuickAction {
    private final View anchor;
    private final List<ActionItem> items = new ArrayList<>();
    private int animStyle;

    public QuickAction(View anchor) {
        this.anchor = anchor;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    /** Any style other than 0 makes the popup fade in and out; 0 shows it without animation. */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void show() {
        Context context = anchor.getContext();
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final PopupWindow popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (final ActionItem item : items) {
            TextView view = new TextView(context);
            view.setText(item.title);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                }
            });
            row.addView(view);
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Toast);
        popup.showAsDropDown(anchor);
    }
}
