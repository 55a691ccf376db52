/*
 * Describes five tabs. Each constant carries a string resource for its label, a drawable for its
 * icon, and an IntentCreator that builds the Intent opening the tab's content. Callers read the
 * resource ids and call createIntent with a Context whenever they need that Intent.
 */
package com.jalvaren.help911.enums;

import android.content.Context;
import android.content.Intent;

import com.jalvaren.help911.IntentCreator;
import com.jalvaren.help911.activity.HelpScreenGroup;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MoreScreenGroup;
import com.jalvaren.help911.activity.RetraceScreenGroup;
import com.jalvaren.help911.activity.settings.SettingsScreenGroup;
import com.jalvaren.help911.core.R;

public enum Tab {
    Home(R.string.tab_home, R.drawable.ic_tab_home, HomeScreenGroup.class),
    More(R.string.tab_more, R.drawable.ic_tab_more, MoreScreenGroup.class),
    Help(R.string.ic_tab_help, R.drawable.ic_tab_help, HelpScreenGroup.class),
    Retrace(R.string.tab_retrace, R.drawable.ic_tab_retrace, RetraceScreenGroup.class),
    Settings(R.string.tab_settings, R.drawable.ic_tab_settings, SettingsScreenGroup.class);

    private final int labelId;
    private final int iconId;
    private final IntentCreator intentCreator;

    /**
     * This is the form every constant uses. It wraps the activity class in an
     * ActivityClassIntentCreator and passes it to the general constructor.
     */
    Tab(int labelId, int iconId, Class<? extends android.app.Activity> tabFragmentClass) {
        this(labelId, iconId, new IntentCreator.ActivityClassIntentCreator(tabFragmentClass));
    }

    /**
     * This general form accepts any IntentCreator, so a tab is not tied to opening a single
     * activity class.
     */
    Tab(int labelId, int iconId, IntentCreator intentCreator) {
        this.labelId = labelId;
        this.iconId = iconId;
        this.intentCreator = intentCreator;
    }

    public int getLabelId() {
        return labelId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Delegates to the stored creator, passing the caller's Context through unchanged.
     */
    public Intent createIntent(Context context) {
        return intentCreator.createIntent(context);
    }
}
