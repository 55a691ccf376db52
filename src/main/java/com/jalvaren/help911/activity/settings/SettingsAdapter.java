/*
 * Base list adapter that draws settings rows from one shared item layout and leaves each row's
 * text, color and images to subclasses through abstract hooks. getView inflates a row only when no
 * recycled view is passed in. On inflation it caches the three child views in a ViewHolder tag and
 * sizes the icon. Every call then rebinds the label, text color, row drawable and optional icon
 * from the hooks for that position.
 */
package com.jalvaren.help911.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.ui.Dimension;
import com.jalvaren.help911.util.Utils;

import java.util.List;

public abstract class SettingsAdapter<T> extends ArrayAdapter<T> {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private final Context context;
    private final Dimension iconDimension;

    /**
     * Uses a 45 by 45 dip icon size.
     */
    public SettingsAdapter(final Context context, final List<T> settings) {
        this(context, settings, new Dimension(45f, 45f));
    }

    public SettingsAdapter(final Context context, final List<T> settings, final Dimension iconDimension) {
        super(context, -1, settings);
        this.context = context;
        this.iconDimension = iconDimension;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final T currentSettings = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.settings_item_layout, null, false);
            holder = new ViewHolder();

            holder.tv = (TextView) convertView.findViewById(R.id.tv_request_item);
            holder.itemType = (ImageView) convertView.findViewById(R.id.stroke);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            // Sizing runs only on inflation, so recycled rows keep the size set then; dipToPixels
            // results are rounded to whole pixels.
            final ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
            lp.width = Math.round(Utils.dipToPixels(iconDimension.getWidthDip(), context));
            lp.height = Math.round(Utils.dipToPixels(iconDimension.getWidthDip(), context));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A positive resource id takes precedence; otherwise the subclass supplies the text
        // directly through getLabel.
        final int labelResource = getLabelResource(currentSettings);
        if (labelResource > 0) {
            holder.tv.setText(labelResource);
        } else {
            holder.tv.setText(getLabel(currentSettings));
        }

        final Integer color = getColor(currentSettings);
        if (color != null) {
            holder.tv.setTextColor(color);
        }

        holder.itemType.setImageResource(getDrawable(currentSettings));

        final Integer icon = getIcon(currentSettings);
        // Visibility is set in both branches because a recycled row may still carry the state of
        // the item it showed before.
        if (icon == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(icon);
        }
        return convertView;
    }

    protected abstract CharSequence getLabel(T setting);

    protected abstract int getLabelResource(T setting);

    protected abstract int getDrawable(T setting);

    protected Integer getIcon(final T setting) {
        return null;
    }

    protected abstract Integer getColor(T setting);

    private static class ViewHolder {
        private TextView tv;
        private ImageView itemType;
        private ImageView icon;
    }
}
