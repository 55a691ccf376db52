/*
 * Runs the emergency call and text flows for an activity. Each flow may first ask for confirmation
 * and warns when airplane mode is on. It then goes through tryToSendReport: if the report feature
 * flag is on and contact settings hold basic info, a ReportTask is built from the data provider's
 * mode and addresses and handed to a ScheduledReportSender. Listener callbacks then place the
 * phone call or open the SMS app. The last started task is kept so no-telephony dialogs are
 * skipped for spam reports, and the last call toast is kept so releaseToasts can cancel it.
 */
package com.jalvaren.help911;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.Toast;

import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.scan.ScannedLocationData;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.ui.ToastExpander;
import com.jalvaren.help911.util.BuildTextUtils;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpUtil;
import com.jalvaren.help911.util.location.LocationUtils;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Call911Action {

	/**
	 * How long, in milliseconds, the "attempting to contact your family" toast is kept on screen
	 * through ToastExpander.
	 */
	public static final int TOAST_DELAY = 1250; // in millis

	private CallEmergencyActionDataProvider dataProvider;
	private Activity activity;

	private Toast currentToast;

	/**
	 * Last report task passed to report(); callEmergency and textEmergency read it to stay silent
	 * when that report was flagged as spam. Volatile so a write is visible to other threads.
	 */
	private volatile ReportTask reportTask;
	/**
	 * Replaced with the current wall-clock time each time launchReportTask builds a non-null task.
	 */
	private AtomicLong reportTaskTime;

	public Call911Action(Activity activity, CallEmergencyActionDataProvider dataProvider) {
		this.activity = activity;
		this.dataProvider = dataProvider;
	}

	/**
	 * Outcome callbacks for tryToSendReport. onCannotContinue fires right after the
	 * missing-settings callback. The other two fire once launchReportTask decides whether a task
	 * started, or taskReportNotStarted fires directly when the report feature is off.
	 */
	public interface ReportSendListener {
		void taskReportStarted(ReportTask task);
		void taskReportNotStarted();
		void onCannotContinue();
	}

	/**
	 * Bridge from launchReportTask back to a ReportSendListener; tryToSendReport forwards each
	 * method to the matching one and skips a null listener.
	 */
	public interface TaskStartedListener {
		void onReportTaskNotStarted();
		void onReportTaskStarted(ReportTask task);
	}

	private Resources getResources() {
		return activity.getResources();
	}

	public void makeCallEmergencyAction(String number, EmergencyType emergencyType) {
		doubleConfirmEmergencyAction(number, () -> makeCallEmergencyActionImpl(number, emergencyType));
	}

	/**
	 * Runs the action at once when dial confirmation is off; otherwise it runs only from the
	 * dialog's positive button, and Cancel drops it.
	 */
	private void doubleConfirmEmergencyAction(String number, Runnable runnable) {
		boolean dialConfirmationEnabled = Datasource.isEmergencyDialConfirmationEnabled(activity);
		if (dialConfirmationEnabled) {
			Utils.createAlertDialogBuilder(activity)
					.setTitle(R.string.please_confirm)
					.setMessage(activity.getString(R.string.contact_number, number))
					.setPositiveButton(activity.getString(R.string.yes_contact, number), (di, i) -> runnable.run())
					.setNegativeButton(R.string.btn_cancel, null)
					.show();
		}
		else {
			runnable.run();
		}
	}

	/**
	 * In airplane mode the user must agree before the report and call go ahead, and No does
	 * nothing. Both branches pass the same sendReport arguments: check settings, call even when no
	 * task starts, allow spam, no sms or test flag, calls enabled.
	 */
	private void makeCallEmergencyActionImpl(final String number, final EmergencyType emergencyType) {
		if (Utils.isAirplaneModeOn(activity)) {
			String msg = activity.getString(R.string.airplane_mode_on_alert_message_call);
			msg = Utils.replaceEmergencyNumberIfAny(msg, number);
			Utils.createAlertDialogBuilder(activity).setMessage(msg)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sendReport(true, number, emergencyType, true, true, null, null, false); // TODO should report continue?
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();
		} else {
			sendReport(true, number, emergencyType, true, true, null, null, false);

		}
	}

	/**
	 * Returns tryToSendReport's result. With missing settings and checkSettings true,
	 * askIfCallShouldBeDone offers a call directly and onCannotContinue blocks any later call from
	 * this listener. A started report always leads to a call attempt, a not-started one only when
	 * shouldCall is true, and disableCalls suppresses both.
	 */
	public boolean sendReport(boolean checkSettings, final String number, final EmergencyType emergencyType, final boolean shouldCall,
							  final boolean canSendSpam, Boolean sms, Boolean test, boolean disableCalls) {
		// Mutable holder the anonymous listener can flip; it starts true, so calls go ahead unless
		// onCannotContinue runs.
		AtomicBoolean shouldInitiateCall = new AtomicBoolean(true);
		return tryToSendReport(number, emergencyType, checkSettings, new Runnable() {
			@Override
			public void run() {
				askIfCallShouldBeDone(number);
			}
		}, new ReportSendListener() {
			@Override
			public void onCannotContinue() {
				shouldInitiateCall.set(false);
			}

			@Override
			public void taskReportStarted(ReportTask task) {
				if (disableCalls) {
					return;
				}
				call();
			}

			@Override
			public void taskReportNotStarted() {
				if (disableCalls) {
					return;
				}
				if (shouldCall) {
					call();
				}
			}

			private void call() {
				if (shouldInitiateCall.get()) {
					callEmergency(number);
				}
			}
		}, canSendSpam, sms, test);
	}

	/**
	 * Returns true whenever the report feature is off or the checkSettings check passes. With the
	 * feature off, no report starts and taskReportNotStarted is invoked.
	 */
	public boolean tryToSendReport(String emergencyNumber, EmergencyType emergencyType, boolean checkSettings, Runnable noContactSettingsCallBack,
								   final ReportSendListener reportSendListener, boolean canSendSpam, Boolean sms, Boolean test) {
		// check if report feature is enabled
		if (getResources().getBoolean(R.bool.mobilecam_report_enabled)) {
			// get the contact settings for this emergency action
			ContactSettings contactSettings = Datasource.getContactSettings(activity);
			// With checkSettings true, invalid settings run the fallback callback, then
			// onCannotContinue, and return false; this is the only false result of the method.
			if (checkSettings && !validateContactSettings(contactSettings)) {
				noContactSettingsCallBack.run();
				reportSendListener.onCannotContinue();
				return false;
			}
			// With checkSettings false and invalid settings, no task is launched and neither
			// listener callback fires, yet true is returned.
			if (validateContactSettings(contactSettings)) {

				// launchReportTask's boolean result is ignored here; the outcome reaches the
				// caller only through these callbacks.
				launchReportTask(contactSettings, emergencyNumber, emergencyType, new TaskStartedListener() {
					@Override
					public void onReportTaskNotStarted() {
						if (reportSendListener != null) {
							reportSendListener.taskReportNotStarted();
						}
					}

					@Override
					public void onReportTaskStarted(ReportTask task) {
						if (reportSendListener != null) {
							reportSendListener.taskReportStarted(task);
						}
					}
				}, canSendSpam, sms, test);
			}
		} else if (reportSendListener != null) {
			// Feature off counts as a report that did not start, so the caller still decides
			// whether to call or text.
			reportSendListener.taskReportNotStarted();
		}

		return true;
	}

	/**
	 * Settings are valid only when they exist and report basic info as defined; a null from
	 * Datasource counts as invalid.
	 */
	private boolean validateContactSettings(ContactSettings contactSettings) {
		return contactSettings != null && contactSettings.isBasicInfoDefined();
	}

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
	 * looper. Returns true only when a report was actually started.
	 */
	private boolean launchReportTask(ContactSettings contactSettings, String emergencyNumber, EmergencyType emergencyType,
									 final TaskStartedListener taskStartedListener, boolean canSendSpam, Boolean sms, Boolean test) {
		Help911Application app = (Help911Application)activity.getApplication();
		// The task mode comes from the provider's mode after HomeModeActions.resolveReportedMode,
		// while homeMode(...) below keeps the unresolved value.
		ReportTask.Mode mode = ReportTask.Mode.fromHomeMode(HomeModeActions.resolveReportedMode(dataProvider.getMode(), activity));
		Handler mHandler = new Handler();

		ReportTask.Builder reportTaskBuilder = new ReportTask.Builder(contactSettings, mode, 30000L, mHandler, activity, app)
				.reportTaskListenerExecutorFactory(ReportTask.ReportEndTaskListenerFactory.POST_NOTIFICATION)
				.homeMode(dataProvider.getMode()).emergencyNumber(emergencyNumber)
				.reportedAddress(dataProvider.getReportedAddress())
				.notes(dataProvider.getNotes())
				.sms(sms)
				.test(test)
				.emergencyType(emergencyType)
				.gpsEnabled(Utils.checkGPS(activity))
				.fallbackAddress(dataProvider.getFallbackAddress())
				.save();
		ReportTask task = reportTaskBuilder.build();
		// A null build result is treated as not started and goes to the else branch.
		if (task != null) {
			reportTaskTime = new AtomicLong(System.currentTimeMillis());

			// A false result means the report is not within the limit. The report is then dropped
			// when canSendSpam is false (returning false with no listener callback) or sent
			// flagged as spam.
			boolean withinReportLimit = Datasource.validateEventReportSpam(activity);
			boolean spam = !withinReportLimit;
			if (!withinReportLimit) {
				if (!canSendSpam) {
					return false;
				} else {
					spam = true;
				}
			}
			// Set on the builder after build(), so it reaches the ScheduledReportSender that
			// receives this builder in report(), not the task already built.
			reportTaskBuilder.time(System.currentTimeMillis());
			task.setSpam(spam);

			// Static state in ReportTask allows one report at a time. If the previous task has
			// neither finished nor failed, this one is reported as not started; otherwise
			// ReportTask.start() is called before report().
			if (ReportTask.isFinishedOrFailed()) {
				ReportTask.start();

				report(task, reportTaskBuilder, spam, taskStartedListener);
				return true;
			} else {
				// a previous report task is still running
				if (taskStartedListener != null) {
					taskStartedListener.onReportTaskNotStarted();
				}

				return false;
			}

		} else {
			if (taskStartedListener != null) {
				taskStartedListener.onReportTaskNotStarted();
			}

			return false;
		}
	}

	/**
	 * Order matters: the listener is notified first (in sendReport this may begin a call), then
	 * the scheduled sender starts, then the toast, and last the task is stored for later spam
	 * checks.
	 */
	private void report(ReportTask reportTask, ReportTask.Builder reportTaskBuilder, boolean spam, TaskStartedListener taskStartedListener) {
		if (taskStartedListener != null) {
			taskStartedListener.onReportTaskStarted(reportTask);
		}

		new ScheduledReportSender(reportTaskBuilder, activity.getApplicationContext()).startFromUi();

		// Spam reports show no "attempting to contact your family" toast.
		if (!spam) {
			Toast t = Toast.makeText(activity, R.string.message_attempting_to_contact_your_family, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			ToastExpander.showFor(t, TOAST_DELAY, activity);
		}

		this.reportTask = reportTask;
	}

	public void makeTextEmergencyAction(String number, EmergencyType emergencyType) {
		doubleConfirmEmergencyAction(number, () -> makeTextEmergencyActionImpl(number, emergencyType));
	}

	/**
	 * Same airplane-mode gate as the call path, but the number is passed as a format argument of
	 * the string instead of going through replaceEmergencyNumberIfAny.
	 */
	public void makeTextEmergencyActionImpl(final String number, final EmergencyType emergencyType) {
		if (Utils.isAirplaneModeOn(activity)) {
			String msg = activity.getString(R.string.airplane_mode_on_alert_message_text, number);
			Utils.createAlertDialogBuilder(activity).setMessage(msg)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sendReportAndText911(true, number, emergencyType);
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();
		} else {
			sendReportAndText911(true, number, emergencyType);

		}
	}

	/**
	 * Without telephony no call is made; a confirmation dialog is shown instead unless the last
	 * stored report was spam.
	 */
	private void callEmergency(final String number) {
		if (Utils.isDeviceSupportTelephony(activity)) {
			askBeforeAndCall(number, activity);
		} else {
			if (reportTask != null && reportTask.isSpam()) {
				return;
			}

			showMessageDialog(R.string.alert_sent_confirmation_no_phone_after_call);
		}
	}

	/**
	 * Fallback when contact settings are missing. It calls if telephony exists, else offers Skype
	 * if available, else explains that no call can be made.
	 */
	private void askIfCallShouldBeDone(String number) {
		Context context = activity;
		if (Utils.isDeviceSupportTelephony(context)) {
			askBeforeAndCall(number, context);
		} else if (Utils.isSkypeAvailable(context)) {
			Utils.createAlertDialogBuilder(activity)
					.setMessage(context.getString(R.string.no_emergency_skype_call))
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Utils.launchSkype(context);
						}
					})
					.setNegativeButton(R.string.btn_no, null).create().show();
		} else {
			Utils.createAlertDialogBuilder(activity)
					.setMessage(R.string.no_emergency_no_calls)
					.setPositiveButton(R.string.btn_ok, null).create().show();
		}
	}

	/**
	 * Does nothing when canMakePhoneCall fails; otherwise it dials directly or after a dialog,
	 * depending on the ask-before-dialing preference.
	 */
	private void askBeforeAndCall(final String number, final Context context) {
		if (Utils.canMakePhoneCall(true, context)) {
			boolean shouldAskBeforeDialing = Datasource.shouldAskBeforeDialing(context);
			if (shouldAskBeforeDialing) {
				Utils.createAlertDialogBuilder(activity)
						.setMessage(context.getString(R.string.ask_before_call, number))
						.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								makePhoneCall(number);
							}
						}).setNegativeButton(R.string.btn_cancel, null).show();
			} else {
				makePhoneCall(number);
			}
		}
	}

	/**
	 * Cancels any earlier toast first, then keeps the toast returned by Utils.makePhoneCall so
	 * releaseToasts can cancel it later; the short address is passed unencoded.
	 */
	private void makePhoneCall(String number) {
		releaseToasts();
		currentToast = Utils.makePhoneCall(number, true, getShortAddress(false), activity).getToast();
	}

	private void showMessageDialog(int message) {
		Utils.createAlertDialogBuilder(activity)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				}).show();
	}

	/**
	 * Returns null when no location resolves for the current mode; isEncodingNeeded is passed on
	 * to the address formatting.
	 */
	private String getShortAddress(boolean isEncodingNeeded){
		AppAddress address = ReportTask.Builder.resolveMainLocationToReport(dataProvider.getMode(),
				dataProvider.getReportedAddress(), dataProvider.getFallbackAddress(), activity);
		if(address == null){
			return null;
		}
		return CallOptionsUtils.getShortAddressString(address, null, isEncodingNeeded);
	}

	/**
	 * Like sendReport, except the SMS step runs whether or not a task started, spam reports are
	 * always allowed, and no sms or test flag is passed. Missing settings with checkSettings true
	 * go to askIfMessageShouldBeSent instead.
	 */
	private void sendReportAndText911(boolean checkSettings, final String number, final EmergencyType emergencyType) {
		AtomicBoolean shouldSendMessage = new AtomicBoolean(true);
		tryToSendReport(number, emergencyType, checkSettings, new Runnable() {
			@Override
			public void run() {
				askIfMessageShouldBeSent(number);
			}
		}, new ReportSendListener() {
			@Override
			public void onCannotContinue() {
				shouldSendMessage.set(false);
			}

			@Override
			public void taskReportStarted(ReportTask task) {
				send();
			}

			@Override
			public void taskReportNotStarted() {
				send();
			}

			// Also blocked by onCannotContinue; when no SMS app can be launched, the no-SMS dialog
			// replaces the text.
			private void send() {
				if (shouldSendMessage.get()) {
					if (canSendSms()) {
						textEmergency(number);
					} else {
						showNoSmsDialog(number);
					}
				}
			}
		}, true, null, null);
	}

	private void askIfMessageShouldBeSent(String number) {
		if (!canSendSms()) {
			showNoSmsDialog(number);
			return;
		}

		textEmergency(number);
	}

	/**
	 * At home the saved home address is used, otherwise the main report location. Scanned location
	 * data is formatted for display; other addresses become a short address plus the mode's notes.
	 */
	private void textEmergency(final String number) {
		if (Utils.isDeviceSupportTelephony(activity)) {
			// send the text report
			HomeModeActions.Mode mode = dataProvider.getMode();
			AppAddress address;
			if (mode == HomeModeActions.Mode.AtHome) {
				address = ReportTask.Builder.resolveHomeAddress(activity);
			} else {
				address = ReportTask.Builder.resolveMainLocationToReport(mode, dataProvider.getReportedAddress(),
						dataProvider.getFallbackAddress(), activity);
			}
			String addressString = null;
			if (address != null) {
				ScannedLocationData scanData = address.scannedLocationData();
				if (scanData != null) {
					addressString = BuildTextUtils.buildScannedLocationForUi(scanData, true);
				} else {
					addressString = CallOptionsUtils.getShortAddressString(address, resolveNotes(mode, activity), false);
				}
			}
			// With a usable address the user chooses: Yes sends the full message with the address,
			// No the short help message. Without one, the short message goes out directly.
			if (address != null && !Utils.isBlank(addressString)) {
				String textInclude = activity.getString(R.string.include_address_in_msg) + "\n";
				// The prompt already ends with "\n" and another is added, so a blank line
				// separates it from the address; only the prompt, from 0 to textInclude.length(),
				// is bold.
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(textInclude + "\n" + addressString);
				spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, textInclude.length(), 0);

				AppAddress appAddress = address;
				String finalAddressString = addressString;
				Utils.createAlertDialogBuilder(activity)
						.setMessage(spannableStringBuilder)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								CallOptionsUtils.sendEmergencySmsMessage(appAddress, finalAddressString, true, number, activity);
							}
						}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CallOptionsUtils.sendEmergencySmsMessage(appAddress, finalAddressString, false, number, activity);
					}
				}).show();
			} else {
				CallOptionsUtils.sendEmergencySmsMessage(address, addressString, false, number, activity);
			}
		} else {
			// Without telephony nothing is sent; the same spam suppression applies as in
			// callEmergency.
			if (reportTask != null && reportTask.isSpam()) {
				return;
			}

			showMessageDialog(R.string.alert_sent_confirmation_no_phone_after_txt);
		}
	}

	/**
	 * In ScannedLocation mode, notes come from the saved scan. In a home mode they come from the
	 * smart location or the saved home address. The result is null for any other or null mode, or
	 * when nothing is stored.
	 */
	private String resolveNotes(HomeModeActions.Mode mode, Context context) {
		String notes = null;
		if (mode == HomeModeActions.Mode.ScannedLocation) {
			QrCodeScanResult scan = Datasource.loadScannedLocation(context);
			if (scan == null) {
				return null;
			}
			notes = scan.getNotes();
		} else if (mode != null && mode.isHomeMode()) {
			AppAddress address;
			if (mode.isSmartLocation()) {
				address = LocationUtils.resolveSmartLocation(context);
			} else {
				address = Datasource.loadHomeAddress(context);
			}
			if (address == null) {
				return null;
			} else {
				notes = address.getNotes();
			}
		}
		return notes;
	}

	/**
	 * number is not used; the dialog only says that no SMS app is available.
	 */
	private void showNoSmsDialog(String number) {
		Utils.createAlertDialogBuilder(activity)
				.setMessage(R.string.no_sms_app)
				.setPositiveButton(R.string.btn_ok, null).create().show();
	}

	private boolean canSendSms() {
		Context applicationContext = activity.getApplicationContext();
		return Utils.canSmsBeLaunched(applicationContext);
	}

	/**
	 * Can be called when no toast is held; the field ends null either way.
	 */
	public void releaseToasts() {
		if (currentToast != null) {
			currentToast.cancel();
		}
		currentToast = null;
	}

	public static class CallOptionsUtils {
		/**
		 * Picks the body. With includeAddress and no scan data it is the full nearby message with
		 * addressString and a map link; with scan data it is the scan text built for SMS from
		 * contact settings. Without includeAddress it is the short help message. A null address
		 * leaves no location link.
		 */
		static void sendEmergencySmsMessage(AppAddress address, String addressString, boolean includeAddress, String phone, Activity activity) {
			String helpMessage = null;
			Location location = address != null ? address.getLocation() : null;
			ScannedLocationData scanData = address != null ? address.scannedLocationData() : null;
			if (includeAddress) {
				if (scanData == null) {
					helpMessage = getFullHelpMessage(addressString, location, activity);
				} else {
					helpMessage = BuildTextUtils.buildScannedLocationForSms(scanData, Datasource.getContactSettings(activity));
				}
			} else {
				helpMessage = getShortNeedHelpMessage(location, activity);
			}
			sendSmsMessage(helpMessage, phone, activity);
		}

		/**
		 * Example: an address followed by notes "Gate code 12" gives the address text, a newline,
		 * then "Gate code 12"; blank notes add nothing.
		 */
		static String getShortAddressString(AppAddress address, String notes, boolean isEncodingNeeded){
			StringBuilder stringBuilder = new StringBuilder();
			Utils.appendFullAddress(address, stringBuilder, isEncodingNeeded, false);
			if(Utils.isNotBlank(notes)){
				stringBuilder.append("\n");
				stringBuilder.append(notes);
			}
			return stringBuilder.toString();
		}

		private static void sendSmsMessage(String helpMessage, final String emergencyPhone, Activity activity) {
			Intent msgSentToOtherApp = createSendSmsIntent(helpMessage, emergencyPhone);
			// A missing SMS handler is swallowed here, so the user gets no feedback from this
			// path.
			try {
				activity.startActivity(msgSentToOtherApp);
			} catch (ActivityNotFoundException e) {
				// no app can handle the SMS intent
			}


		}

		private static Intent createSendSmsIntent(String helpMessage, final String emergencyPhone) {
			// The sms: URI carries the recipient, and the sms_body extra carries the prefilled
			// text for the messaging app.
			Intent msgSentToOtherApp = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + emergencyPhone));
			msgSentToOtherApp.putExtra("sms_body", helpMessage);
			return msgSentToOtherApp;
		}

		private static String getShortNeedHelpMessage(Location location, Activity activity) {
			StringBuilder sb = new StringBuilder();
			appendNeedHelpMessage(sb, activity);
			if (location != null) {
				sb.append(". My phone's GPS says\n");
				sb.append(googleMapLink(location.getLatitude(), location.getLongitude()));
			}
			return sb.toString();
		}

		/**
		 * Result: the nearby line, a newline and the address, then a newline and a map link when a
		 * location exists.
		 */
		private static String getFullHelpMessage(String address, Location location, Activity activity) {
			StringBuilder sb = new StringBuilder();
			appendNeedHelpNearbyMessage(sb, activity);
			sb.append("\n");
			sb.append(address);
			if (location != null) {
				sb.append("\n");
				sb.append(googleMapLink(location.getLatitude(), location.getLongitude()));
			}
			return sb.toString();
		}

		/**
		 * The q parameter holds latitude and longitude joined by a comma, each passed through
		 * Utils.round with 5.
		 */
		public static String googleMapLink(double latitude, double longitude) {
			return HttpUtil.buildRequestUrl("https://www.google.com/maps", ImmutableMap.of("q", Utils.round(latitude, 5)
					+ "," + Utils.round(longitude, 5)));
		}

		private static void appendNeedHelpNearbyMessage(StringBuilder sb, Activity context) {
			ContactSettings contactSettings = Datasource.getContactSettings(context);
			if (contactSettings == null || TextUtils.isEmpty(contactSettings.getFullName())) {
				sb.append("I need help nearby");
			} else {
				sb.append(contactSettings.getFullName());
				sb.append(" needs help nearby");
			}
		}

		private static void appendNeedHelpMessage(StringBuilder sb, Activity context) {
			ContactSettings contactSettings = Datasource.getContactSettings(context);
			// Same fallback as the nearby variant, without the word nearby.
			if (contactSettings == null || TextUtils.isEmpty(contactSettings.getFullName())) {
				sb.append("I need help");
			} else {
				sb.append(contactSettings.getFullName());
				sb.append(" needs help");
			}
		}
	}

	/**
	 * Supplies the current mode, addresses and notes. Each is read anew when a report is built or
	 * an address is resolved, so results reflect the provider's state at that moment.
	 */
	public interface CallEmergencyActionDataProvider {
		AppAddress getReportedAddress();

		String getNotes();

		HomeModeActions.Mode getMode();

		AppAddress getFallbackAddress();
	}
}
