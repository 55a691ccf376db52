// Replacement for the de.ankri Switch widget library (not served by Maven Central), written from the
// app's callers; it reads the library's attributes declared in core R.styleable.Switch.
package de.ankri.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.jalvaren.help911.core.R;

/**
 * An on/off switch. textLeft is shown when off, textRight when on; colorChecked and
 * colorUnChecked tint the track.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch);
        try {
            if (a.hasValue(R.styleable.Switch_textLeft) || a.hasValue(R.styleable.Switch_textRight)) {
                setTextOff(a.getText(R.styleable.Switch_textLeft));
                setTextOn(a.getText(R.styleable.Switch_textRight));
                setShowText(true);
            }
            if (a.hasValue(R.styleable.Switch_isChecked)) {
                setChecked(a.getBoolean(R.styleable.Switch_isChecked, false));
            }
            if (a.hasValue(R.styleable.Switch_colorChecked) || a.hasValue(R.styleable.Switch_colorUnChecked)) {
                setTrackTintList(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{a.getColor(R.styleable.Switch_colorChecked, 0xff4caf50),
                                a.getColor(R.styleable.Switch_colorUnChecked, 0xff9e9e9e)}));
            }
            if (a.hasValue(R.styleable.Switch_backgroundDrawable)) {
                setTrackDrawable(a.getDrawable(R.styleable.Switch_backgroundDrawable));
            }
            if (a.hasValue(R.styleable.Switch_switchDrawable)) {
                setThumbDrawable(a.getDrawable(R.styleable.Switch_switchDrawable));
            }
            if (a.hasValue(R.styleable.Switch_innerPadding)) {
                setThumbTextPadding(a.getDimensionPixelSize(R.styleable.Switch_innerPadding, 0));
            }
            if (a.hasValue(R.styleable.Switch_switchMinWidth2)) {
                setSwitchMinWidth(a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth2, 0));
            }
            if (a.hasValue(R.styleable.Switch_switchPadding2)) {
                setSwitchPadding(a.getDimensionPixelSize(R.styleable.Switch_switchPadding2, 0));
            }
        } finally {
            a.recycle();
        }
    }
}
