/*
 * Builds a tab for each Tab the Configuration makes available and keeps a static map from Tab to
 * widget index. Callers switch tabs, and push screens into a tab's ScreenGroup, through that map.
 * An alert-list launch intent resets the current group and opens Alerts. A QR scan result is
 * parked here until consumeScanResult takes it.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvaren.help911.Configuration;
import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.scan.com.jalvaren.help911.scan.QrOrTextResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Main activity for home screen and tab switching. Represents base activity for
 * all screens in application.
 */
public class MainActivity extends TabActivity {
	/**
	 * Static, so the first MainActivity to run initTabs builds it and later instances reuse it.
	 * Indices count only available tabs: if the second of three tabs is unavailable, the first
	 * maps to 0 and the third to 1.
	 */
	private static Map<Tab, Integer> tabToIndexMap;

	private TabHost tabHost;

	private QrOrTextResult scanResult;
	
	public static final String LAUNCH_WORKFLOW = "workflow";
	public static final String WORKFLOW_ALERT_LIST = "alert_list";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		initTabs();

		// A recreated activity receives a non-null bundle, so the launch intent is handled only on
		// fresh creation.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /* Intentionally does nothing to prevent state saving in the Android hierarchy */
    }

	private void handleIntent(Intent intent) {
		// Acts only on the alert-list workflow extra, and only when the push alert settings have
		// jurisdictions. The current screen group is cut back to its first screen, and Alerts is
		// pushed on top.
		if (intent != null && WORKFLOW_ALERT_LIST.equals(intent.getStringExtra(LAUNCH_WORKFLOW))) {
            if (Datasource.getPushAlertSettingsState(this.getApplicationContext()).hasJurisdictions()) {
                getCurrentScreenGroup().destroyActivitiesToFirst();
                getCurrentScreenGroup().addScreen(AttachedActivity.Alerts);
            }
		}
	}
	
	private void initTabs() {
		Resources resources = getResources();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		Configuration configuration = ConfigurationFactory.get(this);
        Tab[] values = Tab.values();
        Map<Tab, Integer> tabToIndexMap = null;
        int availableTabIndex = 0;
        for (Tab tab : values) {
			if (configuration.isTabAvailable(tab)) {
                // The local map is filled only while the static map is unset, but tab specs are
                // added on every call.
                if (MainActivity.tabToIndexMap == null) {
                    if (tabToIndexMap == null) {
                        tabToIndexMap = new HashMap<Tab, Integer>();
                    }

                    tabToIndexMap.put(tab, availableTabIndex++);
                }

				TabHost.TabSpec spec = tabHost.newTabSpec(tab.name())
						.setIndicator(createTabView(tab, resources));

				spec.setContent(tab.createIntent(this));

				tabHost.addTab(spec);
			}
		}

        if (MainActivity.tabToIndexMap == null) {
            MainActivity.tabToIndexMap = tabToIndexMap;
        }
        
        View settingsTab = getTabViewFor(Tab.Settings);
        if (settingsTab != null) {
			// Tapping Settings also resets its screen group to the first screen, so the tab
			// reopens at its root.
			settingsTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(Tab.Settings);
					ScreenGroup screenGroup = getCurrentScreenGroup();
					if (screenGroup != null) {
						screenGroup.destroyActivitiesToFirst();
					}
				}
			});
        }
        
        View retraceTab = getTabViewFor(Tab.Retrace);
        if (retraceTab != null) {
        	retraceTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(Tab.Retrace);
				}
			});
        }
	}

    /**
     * Returns null for a tab missing from the map, that is, one the configuration does not make
     * available.
     */
    private View getTabViewFor(Tab tab) {
        Integer tabViewIndex = MainActivity.tabToIndexMap.get(tab);
        return tabViewIndex == null ? null : tabHost.getTabWidget().getChildTabViewAt(tabViewIndex);
    }

    private View createTabView(final Tab tab, Resources resources) {
        View tabViewContainer = LayoutInflater.from(this).inflate(
				R.layout.tab_view, null);

		TextView title = (TextView) tabViewContainer.findViewById(R.id.tv_tab_title);
		ImageView mainIcon = (ImageView) tabViewContainer.findViewById(R.id.iv_tab_image);
        title.setText(tab.getLabelId());
        mainIcon.setImageDrawable(resources.getDrawable(tab.getIconId()));

		return tabViewContainer;
	}

	public boolean setCurrentTab(Tab tab) {
        Integer tabIndex = MainActivity.tabToIndexMap.get(tab);
        if (tabIndex != null) {
            tabHost.setCurrentTab(tabIndex);
            return true;
        } else {
            return false;
        }
	}

    /**
     * The screen is added only when the tab exists. The group is found by tab name, which is the
     * id given to its TabSpec.
     */
    public void setCurrentTab(Tab tab, AttachedActivity attachedScreen, Bundle bundle) {
        if (setCurrentTab(tab)) {
            resolveCurrentTabScrrenGroup(tab).addScreen(attachedScreen, bundle);
        }
    }

    private ScreenGroup resolveCurrentTabScrrenGroup(Tab currentTab) {
        return (ScreenGroup) getLocalActivityManager().getActivity(currentTab.name());
    }

    /**
     * Returns the current activity when it is a ScreenGroup, otherwise its parent when that is
     * one, otherwise null.
     */
    public ScreenGroup getCurrentScreenGroup() {
		Activity current = getCurrentActivity();
		if (current != null) {
			if (current instanceof ScreenGroup) {
				return (ScreenGroup) current;
			} else {
				Activity parent = current.getParent();
				if (parent instanceof ScreenGroup) {
					return (ScreenGroup) parent;
				}
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
        Datasource.onAppResumed(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * A one-shot hand-off: returns the pending result and clears it, so the next call returns null
	 * until setScanResult stores a new one.
	 */
	protected QrOrTextResult consumeScanResult() {
		QrOrTextResult scanResult = this.scanResult;
		this.scanResult = null;
		return scanResult;
	}

	public void setScanResult(QrOrTextResult scanResult) {
		this.scanResult = scanResult;
	}

}
