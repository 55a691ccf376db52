/*
 * Decides once the home screen starts whether to run the home-mode actions, and then runs them.
 * launch() asks Datasource whether they are due, marks them performed, and posts performActions()
 * to the shared Handler. With no smart locations, the user sees a one-time text-911 notice and
 * then a one-time prompt to set up smart locations. Otherwise, a resolved smart location switches
 * the home page into SmartLocation mode. The static helpers map a stored Mode to the mode to
 * report, depending on which addresses are available.
 */
package com.jalvaren.help911.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUtils;

public class HomeModeActions {
    /**
     * Passed with the activity to Datasource.shouldPerformHomeModeActions, which decides whether
     * the actions are due.
     */
    private static final int MINIMUM_DELAY_BETWEEN_ACTIONS = 0;

	private HomeActivity activity;
	private ScreenGroup parentActivity;
	private Handler handler;
	/**
	 * Set when the smart-location prompt is shown and reset by each of its outcomes (set up, no,
	 * cancel), so this instance never stacks a second prompt over an open one.
	 */
	private boolean homeModeNotAvailablePopupDisplayed;
	private boolean popupDisplayed;
	
	public HomeModeActions(HomeActivity activity, Handler handler) {
		this.activity = activity;
		this.parentActivity = (ScreenGroup) activity.getParent();
		this.handler = handler;
	}

	/**
	 * Returns true only when the actions were scheduled. The performed mark is stored before
	 * posting, so it is already recorded even if the activity finishes during the 100 ms delay and
	 * the Runnable skips its work.
	 */
	public boolean launch() {
        if (!isFinishingOrDestroyed()
			&& Datasource.shouldPerformHomeModeActions(activity, MINIMUM_DELAY_BETWEEN_ACTIONS)) {
			Datasource.markHomeModeActionsAsPerformed(activity);
			
			Log.d("PotholeAlert", "Going to perform Home Mode actions");
			
			// post in handler, because this could be called during activity creation
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
                    // Checked again because the activity may have finished while the post was
                    // pending.
                    if (!isFinishingOrDestroyed()) {
						performActions();
					}
				}
			}, 100);
			
			return true;
		} else {
			Log.d("PotholeAlert", "Skip Home Mode actions");
			return false;
		}
	}

    private boolean isFinishingOrDestroyed() {
        return activity.isFinishing() || activity.isDestroyed();
    }

	/**
	 * The text-911 flag is stored before the dialog is shown, so the notice appears at most once
	 * as far as Datasource records it. After it is dismissed, the smart-location prompt follows
	 * one second later. If the notice was shown before, the prompt path runs at once.
	 */
	private void performActions() {
		if (!Datasource.hasSmartLocations(activity)) {
			if (!Datasource.isText911MessageDisplayed(activity)) {
				Datasource.markText911MessageDisplayed(activity);
				
				Dialog text911Dialog = Utils.createAlertDialogBuilder(activity)
						.setMessage(R.string.check_county_text911_message)
						.setPositiveButton(R.string.btn_ok, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// nothing to do, just close
							}
						}).setCancelable(false)
						.create();
				// The next step hangs on dismissal, not on the OK button. Because the dialog is
				// not cancelable, pressing OK is how it closes.
				text911Dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// show smart locations prompt popup with delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isFinishingOrDestroyed()) {
									onNoSmartLocationConfigured();
								}
							}
						}, 1000);
					}
				});
				text911Dialog.show();
			} else {
				onNoSmartLocationConfigured();
			}
		} else {
			// populate smart addresses
			populateSmartLocation();
		}
	}

	/**
	 * Prompts only when real location detection is on, a MainActivity is reachable, no prompt is
	 * open and Datasource has no popup-shown flag. The flag is stored before the dialog appears.
	 */
	private void onNoSmartLocationConfigured() {
        // check that is is real location, not default or last entered
        if (Utils.isRealLocationDetectionEnabled(activity)) {
            MainActivity mainActivity = activity.getMainActivity();
            if (!homeModeNotAvailablePopupDisplayed
                    && mainActivity != null
                    && Utils.isRealLocationDetectionEnabled(activity)
                    && !Datasource.isHomeModePopupShown(activity)) {
                    homeModeNotAvailablePopupDisplayed = true;

                    Datasource.markHomeModePopupShown(activity);
                    displaySmartLocationSuggestionPopup();
            }
        }
	}

	private void displaySmartLocationSuggestionPopup() {
		Utils.createAlertDialogBuilder(activity)
				.setMessage(R.string.smart_location_prompt)
				.setPositiveButton(R.string.smart_setup_button, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// redirect to smart locations activity
						homeModeNotAvailablePopupDisplayed = false;

						Bundle bundle = new Bundle();

                        parentActivity.addScreen(AttachedActivity.ManageSmartLocations);
					}
				})
				.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						homeModeNotAvailablePopupDisplayed = false;
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						homeModeNotAvailablePopupDisplayed = false;
					}
				})
				.show();
	}

	/**
	 * Returns false and changes nothing when no smart location resolves.
	 */
	private boolean populateSmartLocation() {
		AppAddress smartAddress = LocationUtils.resolveSmartLocation(activity);
		if (smartAddress != null) {
			onSmartLocationDetected(smartAddress);
			return true;
        } else {
            return false;
        }
	}

	/**
	 * The mode is saved before the page is initialised, so a stored mode read later matches what
	 * the page shows.
	 */
	private void onSmartLocationDetected(AppAddress location) {
		// go to Home Mode
		Datasource.saveHomeScreenMode(activity, Mode.SmartLocation);
		activity.initPageMode(Mode.SmartLocation, location);
	}

	/**
	 * Has three paths. If detection is off, the disabled dialog is shown and nothing else happens.
	 * In GPS-only mode the user chooses: Cancel continues with a timeout value put in the bundle,
	 * and the GPS button opens location settings. Otherwise it continues with no timeout.
	 */
	private void validateLocationServicesAndOpenHomeAddress() {
		if (!Utils.isRealLocationDetectionEnabled(activity)) {
			Utils.showLocationDetectionDisabledDialog(activity, null, null);
			return;
		}

		if (Utils.isGpsOnlyMode(activity)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder
					.setMessage(R.string.wireless_disabled_message)
					.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							authenticateAndOpenHomeIfEnabled(14000);
						}
					})
					.setPositiveButton(R.string.gps, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.startLocationSettingsActivity(activity);
						}
					}).show();
			return;
		}

		authenticateAndOpenHomeIfEnabled(null);
	}

	/**
	 * On success, builds a bundle holding the SaveHomeAddress ordinal and, if given, the timeout
	 * under "loc_det". It then gives ChangeLocationActivity a Runnable that opens the Settings tab
	 * on the ChangeLocation screen. A cleared authentication returns to the main screen.
	 */
	private void authenticateAndOpenHomeIfEnabled(final Integer locationDetectionTimeout) {
		Utils.authenticate(new Utils.AuthenticationCallback() {
			@Override
			public void onSuccess() {
				Bundle bundle = new Bundle();
				bundle.putInt("mode", ChangeLocationActivity.Mode.SaveHomeAddress.ordinal());
				if (locationDetectionTimeout != null) {
					bundle.putLong("loc_det", locationDetectionTimeout);
				}

				ChangeLocationActivity.launchEditHomeAddress(new Runnable() {
					@Override
					public void run() {
						parentActivity.getMainActivity().setCurrentTab(Tab.Settings, AttachedActivity.ChangeLocation, bundle);
					}
				}, parentActivity, ChangeLocationActivity.Mode.SaveHomeAddress);
			}

			@Override
			public void onCleared() {
				parentActivity.goToMainScreen(null);
			}

			@Override
			public void onCancel() {
				// do nothing
			}
		}, activity);
	}

	/**
	 * Example: SmartLocation with no usable smart location, but a home address that has a
	 * location, gives AtHome; with neither, it gives NotAtHome. Null and NotAtHome give NotAtHome,
	 * while ScannedLocation and WalkSafely are returned unchanged.
	 */
	public static Mode resolveReportedMode(Mode currentMode, Context context) {
		if (currentMode == null) {
			return Mode.NotAtHome;
		} else {
			if (currentMode.isHomeMode()) {
				if (currentMode.isSmartLocation() && isSmartLocationAvailable(context)) {
					return Mode.SmartLocation;
				} else {
					if (isHomeAddressAvailable(context)) {
						return Mode.AtHome;
					} else {
						return Mode.NotAtHome;
					}
				}
			} else {
				if (currentMode == Mode.ScannedLocation) {
					return currentMode;
				} else {
					return currentMode == Mode.WalkSafely ? Mode.WalkSafely : Mode.NotAtHome;
				}
			}
		}
	}

	/**
	 * A stored address without a location counts as unavailable.
	 */
	public static boolean isHomeAddressAvailable(Context context) {
		AppAddress address = Datasource.loadHomeAddress(context);
		return address != null && address.hasLocation();
	}

	public static boolean isSmartLocationAvailable(Context context) {
		AppAddress smartAddress = LocationUtils.resolveSmartLocation(context);
		return smartAddress != null && smartAddress.hasLocation();
	}

    /**
     * Only AtHome and SmartLocation are home modes; the no-argument constructor sets false for the
     * others.
     */
    public enum Mode {
        AtHome(true),
        NotAtHome,
        ScannedLocation,
        SmartLocation(true),
		WalkSafely;

        private final boolean isHomeMode;

        Mode() {
            this(false);
        }

        Mode(boolean isHomeMode) {
            this.isHomeMode = isHomeMode;
        }

        public boolean isHomeMode() {
            return isHomeMode;
        }

        public boolean isSmartLocation() {
            return this == SmartLocation;
        }
    }
}
