/*
 * Edits the user's own profile (full name, phone, and an optional PIN with a secret question and
 * answer), their list of emergency contacts and a medical record, and can send a test report. All
 * view setup waits until Utils.authenticate reports success or a cleared state;
 * initAfterAuthentication then builds the editors, fills them from Datasource, builds the medical
 * UI and contact rows, and finally sets initialized, which onResume and onPause check before
 * touching any editor. Saving runs validateAndSave, then an optional add-contact prompt, then
 * commitChanges, then save, which writes both the settings and the medical record through
 * Datasource; onPause also saves on every pause. A test send checks the remaining attempts and
 * contacts, asks for confirmation, then runs a ReportTask behind a progress dialog and reports the
 * outcome through ReportTaskEndListener.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.activity.contacts.ManageContactActivity;
import com.jalvaren.help911.activity.contacts.PhoneEditHelper;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.media.PhotoActivity;
import com.jalvaren.help911.media.PhotoEditor;
import com.jalvaren.help911.media.QuickActionsImageSelector;
import com.jalvaren.help911.media.UriMediaReference;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.model.Request;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.ui.EditorUtils;
import com.jalvaren.help911.ui.FormValidationResult;
import com.jalvaren.help911.ui.HeightPickerDialog;
import com.jalvaren.help911.ui.RequiredTextEditor;
import com.jalvaren.help911.ui.TextEditor;
import com.jalvaren.help911.ui.TextEditorWrapper;
import com.jalvaren.help911.ui.Validator;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements PhotoActivity so the two PhotoEditor instances can read and set the quick-action
 * flag, show toasts and dialogs, and reach the host activity through this class.
 */
public class ContactSettingsActivity extends BaseActivity implements PhotoActivity {
		public static final String MEDICAL_RECORD = "medicalRecord";
		public static final String EXTRA_PHONES_TO_CONVERT = "phonesToConvert";
		/**
		 * Treats the PIN, secret question and secret answer editors as one group: either all three
		 * are blank, or each one must be filled.
		 */
		private AllOrNothingGroupRequiredTextEditor pinAndQuestionValidator;
		private RequiredTextEditor pinEditor;
		private RequiredTextEditor secretQuestionEditor;
		private RequiredTextEditor secretAnswerEditor;

		private PhotoEditor photoImageEditor;
		private PhotoEditor houseImageEditor;
		/**
		 * Set by whichever PhotoEditor started capturing media; onResume asks it to check for the
		 * result, and its file id is kept in saved state so the result still reaches the right
		 * editor after the activity is recreated.
		 */
		private PhotoEditor activePhotoEditor;

		private static final String LOG_TAG = "ContactSettingsActivity";
		private TextEditor fullNameTextEditor;
		private TextEditor phoneTextEditor;
		private View ivSave;
		private View sendTestButton;
		private View addContactBtn;
		private LinearLayout contactsContainer;
		private ProgressDialog progressDialog;
		/**
		 * Last launched report; testSendImpl refuses to start another while this one is neither
		 * cancelled nor finished.
		 */
		private volatile ReportTask reportTask;
		private QuickActionsImageSelector quickActionsImageSelector;
		/**
		 * Read and written only through the PhotoActivity methods.
		 */
		private boolean canShowQuickActionDialog = true;
		/**
		 * True when the screen is shown during first-run setup: the keyboard starts hidden, back
		 * is relabelled "not now", and returnToMainScreen goes to the main screen instead of
		 * closing the screen.
		 */
		private boolean firstTimeLoaded;
		/**
		 * Cached stored settings: getContactSettings loads them lazily and
		 * reloadContacts/initContacts overwrite them from Datasource; readContactSettings takes
		 * the emergency contacts from here, so they must be loaded before it runs.
		 */
		private ContactSettings contactSettings;
		/**
		 * Makes sure the add-contact question is shown at most once per activity instance.
		 */
		private boolean alreadyAskedForAddContact;
		/**
		 * Set in onDestroy and returned by isDestroyed; the report end listener skips all UI work
		 * once it is set.
		 */
		private boolean destroyed;

		/**
		 * Replaced in initMedicalRecord; the spinners, date picker and height picker write into it
		 * directly, while the text fields are copied in by readMedicalRecordFromUI before each
		 * save.
		 */
		private MedicalRecord medicalRecord = new MedicalRecord();
		private TextEditor medicalConditionsTE;
		private TextEditor doctorsTE;

		private TextEditor allergiesTE;

		private TextEditor medicationsTE;

		private PhoneEditHelper phoneEditHelper;
		private TextEditor weightTE;
		private TextView heightPicker;
		/**
		 * Carried from the intent into saved state and back, so it survives recreation.
		 */
		private ArrayList<String> phonesToConvert;
		/**
		 * Stays false if authentication is cancelled, so the pause-time save never runs in that
		 * case.
		 */
		boolean initialized = false;

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// Saved state takes priority over the intent, so a recreated screen keeps the
				// first-run mode it started with.
				if (savedInstanceState != null) {
						firstTimeLoaded = savedInstanceState.getBoolean("bk_first_time_screen");
						phonesToConvert = savedInstanceState.getStringArrayList(EXTRA_PHONES_TO_CONVERT);
				} else {
						phonesToConvert = getIntent().getStringArrayListExtra(EXTRA_PHONES_TO_CONVERT);
						firstTimeLoaded = getIntent().getBooleanExtra("bk_first_time_screen", false);
				}
				if (firstTimeLoaded) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				quickActionsImageSelector = new QuickActionsImageSelector();

				setContentView(R.layout.contact_settings_screen);
				TextView nextBtn = (TextView) findViewById(R.id.btn_next);
				nextBtn.setText(R.string.btn_save);
				nextBtn.setVisibility(View.VISIBLE);

				if (firstTimeLoaded) {
						((TextView) findViewById(R.id.btn_back)).setText(R.string.not_now);
				}
				setHeaderTitle(R.string.family_list);

				// onCancel leaves without building the UI; onSuccess and onCleared both run the
				// same initialisation, and onSuccess skips it when the activity is already
				// finishing.
				Utils.authenticate(new Utils.AuthenticationCallback() {
						@Override
						public void onCancel() {
								// Outside first-run setup, a hosting ScreenGroup is first asked to
								// remove this activity before the main screen is shown.
								if (!firstTimeLoaded && getScreenGroup() != null) {
										getScreenGroup().destroyActivity();
								}
								goToMainScreen();
						}

						@Override
						public void onSuccess() {
								if (isFinishing()) {
										return;
								}

								initAfterAuthentication(savedInstanceState);
						}

						@Override
						public void onCleared() {
								initAfterAuthentication(savedInstanceState);
						}
				}, this);
		}

		private void initMedicalRecord(Bundle savedInstanceState) {
				// A record saved as JSON in onSaveInstanceState takes priority over storage, so
				// unsaved medical edits survive recreation; the "{}" default is used only if the
				// key maps to null.
				if (savedInstanceState != null && savedInstanceState.containsKey(MEDICAL_RECORD)) {
						medicalRecord = MedicalRecord.fromJson(savedInstanceState.getString(MEDICAL_RECORD, "{}"));
				} else {
						medicalRecord = Datasource.loadMedicalRecord(this);
				}
		}

		private AlertDialog.Builder createAlertDialogBuilder() {
				return Utils.createAlertDialogBuilder(this);
		}

		private void initAfterAuthentication(Bundle savedInstanceState) {
				// Back works as a save gate based on name and phone only: if both are empty it
				// leaves without saving, if both are valid it commits and leaves, and an
				// AllValidWithEmptyValues result opens a continue-or-exit dialog; any other result
				// does nothing.
				TextView prevBtn = (TextView) findViewById(R.id.btn_back);
				prevBtn.setVisibility(View.VISIBLE);
				prevBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								hideKeyboard();

								FormValidationResult formValidationResult =
										EditorUtils.resolveFormValidationResult(fullNameTextEditor, phoneTextEditor);
								//PIN, question, answer are optional
								if (formValidationResult == FormValidationResult.AllEmpty) {
										returnToMainScreen();
										return;
								}
								if (formValidationResult == FormValidationResult.AllValidAndNotEmpty) {
										commitChanges(readContactSettings(), /*redirect*/true);
										return;
								}

								if (formValidationResult == FormValidationResult.AllValidWithEmptyValues) {
										createAlertDialogBuilder()
												.setMessage(R.string.incomplete_info)
												.setPositiveButton(R.string.continue_set_up, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
																// Continuing re-runs both validators and keeps the
																// user on the screen.
																fullNameTextEditor.validate();
																phoneTextEditor.validate();
														}
												})
												.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
																// Exit still goes through commitChanges, so the
																// screen stays open if the PIN group is invalid.
																commitChanges(readContactSettings(), true);
														}
												}).show();


								}
						}
				});
				// Order matters: initVariables creates the editors that initListeners, setValues
				// and updateTestButtonViewState use, and initListeners assigns sendTestButton,
				// which updateTestButtonViewState skips while it is null.
				phoneEditHelper = new PhoneEditHelper(this);
				initVariables();
				initListeners();
				setValues();
				updateTestButtonViewState();

				// The record must be loaded before its UI is built, because the text editors,
				// photo editors and selectors are seeded from it.
				initMedicalRecord(savedInstanceState);
				initMedicalRecordsUi(savedInstanceState);
				// Also fills the cached contactSettings that readContactSettings depends on.
				reloadContacts();
				initialized = true;
		}

		/**
		 * Shown when the name or phone fails validation. "Yes" only closes the dialog so the user
		 * can keep editing; "No" saves what is there, using the PIN group's silent validity as the
		 * completion flag, and leaves the screen as back would.
		 */
		private void showNotNowExplanation(String msg, final ContactSettings settings) {
				Activity context = getContext();

				if (context == null) {
						return;
				}

				new AlertDialog.Builder(context).setTitle(R.string.not_now_info_title).setMessage(msg).setPositiveButton(R.string
								.btn_yes_fill_info,
						new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
								}
						}).setNegativeButton(R.string.no_skip_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								//back button action
								save(settings, pinAndQuestionValidator.validate(false), /*totalyRedirect*/false);
								returnToMainScreen();
						}
				}).show();
		}

		@Override
		public void setCanShowQuickActionDialog(boolean canShowQuickActionDialog) {
				this.canShowQuickActionDialog = canShowQuickActionDialog;
		}

		@Override
		public boolean isCanShowQuickActionDialog() {
				return canShowQuickActionDialog;
		}

		@Override
		public void showSdCardNotMountedToast() {
				Utils.showToast(getContext(), R.string.sdcard_not_accessible);
		}

		@Override
		public void showAlertDialog(String dialogText) {
				Utils.createAlertDialogBuilder(this)
						.setMessage(dialogText)
						.setPositiveButton(R.string.btn_ok, null).show();
		}


		@Override
		public Activity getContext() {
				// Returns the hosting parent when this activity is embedded, otherwise this
				// activity; dialogs, toasts and inflation in this class go through it.
				return getParent() != null ? getParent() : this;
		}

		//==============FILD_INITIALIZATION======================
		private void initVariables() {
				ivSave = findViewById(R.id.btn_next);
				ivSave.setVisibility(View.VISIBLE);
				View contact_settings_screen = findViewById(R.id.contact_settings_screen);

				fullNameTextEditor = createFullNameTextEditor(contact_settings_screen);
				phoneTextEditor = createPhoneTextEditor(contact_settings_screen);

				addContactBtn = findViewById(R.id.add_contact_button);
				contactsContainer = (LinearLayout) ViewUtil.findViewById(R.id.contacts_container, this);

				// Each RequiredTextEditor pairs a field with its own validation-message view and
				// error text.
				pinEditor = new RequiredTextEditor(R.id.et_pin_code, R.id.pinValidationMsg, R.string.msg_enter_pin,
						contact_settings_screen);
				secretQuestionEditor = new RequiredTextEditor(R.id.et_secret_question, R.id.secretQuestionValidationMsg,
						R.string.msg_enter_secret_question, contact_settings_screen);
				secretAnswerEditor = new RequiredTextEditor(R.id.et_secret_answer, R.id.secretAnswerValidationMsg, R.string
						.msg_enter_answer, contact_settings_screen);

				// The group's validate result decides whether commitChanges saves and which
				// completion flag onPause and the "not now" path pass to save.
				pinAndQuestionValidator = new AllOrNothingGroupRequiredTextEditor(
						Arrays.asList(pinEditor, secretQuestionEditor, secretAnswerEditor));
		}

		private TextEditor createFullNameTextEditor(View contact_settings_screen) {
				// Every edit to the name re-evaluates whether the test-send button may be enabled.
				return new RequiredTextEditor(R.id.et_full_name, R.id.fullNameValidationMsg, R.string.enter_full_name,
						contact_settings_screen).addAfterChangeListener(requiredFieldsChangeListener);
		}

		/**
		 * Although it is declared after createFullNameTextEditor, this field is set when the
		 * instance is constructed, which happens before onCreate, so it is non-null when the
		 * editors attach it.
		 */
		private final TextEditor.TextChangeListener requiredFieldsChangeListener = new TextEditor.TextChangeListener() {
				@Override
				public void onTextChanged(Editable editable) {
						updateTestButtonViewState();
				}
		};

		private void updateTestButtonViewState() {
				if (sendTestButton != null) {
						// The button is enabled only while name, phone and contacts all pass the
						// checks in canLaunchTestSend.
						sendTestButton.setEnabled(canLaunchTestSend());
				}
		}

		/**
		 * Uses validate(false), so no messages appear while typing; a disabled phone editor counts
		 * as valid, which setValues arranges once a personal number has been saved.
		 */
		private boolean canLaunchTestSend() {
				return fullNameTextEditor.validate(false) && (
						!phoneTextEditor.isEnabled() || phoneTextEditor.validate(false))
						&& hasAtLeastOneValidContact();
		}

		private boolean hasAtLeastOneValidContact() {
				// Checks the cached settings, so it reflects contacts as of the last
				// reloadContacts.
				return getContactSettings().hasEmergencyContacts();
		}

		private ContactSettings getContactSettings() {
				if (contactSettings == null) {
						contactSettings = Datasource.getContactSettings(ContactSettingsActivity.this);
				}
				return contactSettings;
		}

		private TextEditor createPhoneTextEditor(View contact_settings_screen) {
				// Wraps the required phone editor with a second validator that rejects the
				// emergency number itself: " 911 " fails after trimming, while "9110" passes.
				final TextEditor phoneTextEditor = new TextEditorWrapper(
						new RequiredTextEditor(R.id.et_edit_phone, R.id.phoneValidationMsg, R.string.msg_enter_phone,
								contact_settings_screen),
						new Validator() {
								public boolean validate(String value) {
										return !"911".equals(value.trim());
								}

								public String getErrorMessage() {
										return getString(R.string.your_phone_not_emrgency);
								}
						}
				);
				// Tapping the phone field while its value fails silent validation opens
				// PhoneVerificationActivity on the host activity.
				phoneTextEditor.getEditor().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								if (!phoneTextEditor.validate(false)) {
										PhoneVerificationActivity.start(true, Utils.getHostActivity(ContactSettingsActivity.this));
								}
						}
				});

				phoneTextEditor.addAfterChangeListener(requiredFieldsChangeListener);

				return phoneTextEditor;
		}

		/**
		 * Attempts to send a Test Report
		 */
		private void testSendImpl(final ContactSettings contactSettings) {
				// Does nothing at all unless the mobilecam_report_enabled boolean resource is
				// true.
				if (getResources().getBoolean(R.bool.mobilecam_report_enabled)) {
						// Prevents a second report while the previous one is still running.
						if ((reportTask != null) && !reportTask.isCancelled() && !reportTask.isFinished()) {
								return;
						}

						// The phone checked here comes from Datasource.readPhoneNumber through
						// readContactSettings, not from the text in the phone field.
						if (Utils.isBlank(contactSettings.getFullName())) {
								showToastAtCenter(R.string.test_send_validation_name, /*y offset*/0);
								return;
						}
						if (contactSettings.getPhone() == null) {
								showToastAtCenter(R.string.test_send_validation_phone, /*y offset*/0);
								return;
						}

						// Saves first without redirect, add-contact prompt or phone marking; the
						// report is launched whatever that save returns.
						validateAndSave(contactSettings, false, false, false);
						launchReportTask(contactSettings,
								ReportTask.Mode.TestSend,
								new ReportTaskEndListener());

				}
		}

		private void initListeners() {
				ivSave.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								saveBtnHandler();
						}
				});

				sendTestButton = ViewUtil.findViewById(R.id.test_send, this);
				// Checks run in order: attempts left, then at least one emergency contact, then a
				// confirmation dialog; only the dialog's positive button starts the send.
				sendTestButton.setOnClickListener(new DoubleClickProtectionOnClickListener() {
						@Override
						public void doClickAction(View v) {
								if (getRemainingTestSendAttempts() == 0) {
										onTestSendMaxAttemptsReached();
										return;
								}
								if (!hasAtLeastOneValidContact()) {
										createAlertDialogBuilder().setMessage(R.string.send_test_needs_contact)
												.setPositiveButton(R.string.btn_ok, null).show();
										return;
								}
								new AlertDialog.Builder(ContactSettingsActivity.this.getContext())
										.setTitle(R.string.test_send_title)
										.setMessage(R.string.test_send_success)
										.setPositiveButton(R.string.send_test, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														// Settings are read from the editors at confirmation
														// time rather than when the button was tapped.
														testSendImpl(readContactSettings());
												}
										})
										.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
												}
										})
										.show();

						}
				});

				// The listener checks the contact limit and only then calls doAction.
				addContactBtn.setOnClickListener(new CheckContactsNumberClickListener() {
						@Override
						protected void doAction() {
								startNewContactCreation();
						}
				});

				findViewById(R.id.secure_screen_link).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Reveals the hidden area holding the PIN and secret question
								// fields.
								ViewUtil.show(ContactSettingsActivity.this, R.id.configure_security_area);
						}
				});
		}

		private void onTestSendMaxAttemptsReached() {
				// The limit message is shown only when resolveActivity finds an activity to host
				// it.
				final Activity activity = resolveActivity();
				if (activity != null) {
						ConfigurationFactory.get(this).showTestSendLimitReachedMessage(this);
				}
		}

		private ContactSettings readContactSettings() {
				// Builds a new settings object from the editors; the phone number comes from
				// stored data and the emergency contacts from the cached contactSettings, which
				// must already be loaded.
				final ContactSettings value = new ContactSettings(fullNameTextEditor.getEditedText(),
						Datasource.readPhoneNumber(this), contactSettings.getEmergencyContacts())
						.pinCode(pinEditor.getEditedText())
						.secretAnswer(secretAnswerEditor.getEditedText())
						.secretQuestion(secretQuestionEditor.getEditedText());
				return value;
		}

		private boolean canAddMoreContacts() {
				int maxSupportedContacts = getResources().getInteger(R.integer.max_contacts);
				// With max_contacts set to 3, a list of 2 contacts returns true and a list of 3
				// returns false.
				return getContactSettings().getEmergencyContacts().size() < maxSupportedContacts;
		}

		private void startNewContactCreation() {
				startActivity(new Intent(this, ManageContactActivity.class));
		}

		private void editContact(Contact contact) {
				Intent manageContactIntent = new Intent(this, ManageContactActivity.class);
				// ManageContactActivity gets the contact id under this key; the plain intent in
				// startNewContactCreation creates a new contact instead.
				manageContactIntent.putExtra("edited_contact_id", contact.getId());
				startActivity(manageContactIntent);
		}

		private void addContact(final Contact contact) {
				// Inflates one list row per contact and appends it to contactsContainer, so
				// callers must clear the container first to avoid duplicates.
				View contactView = getContext().getLayoutInflater().inflate(R.layout.emergency_contact_list_item, null);

				TextView nameField = (TextView) ViewUtil.findViewById(R.id.name, contactView);
				SpannableStringBuilder contactNameWithRelationship = new SpannableStringBuilder();
				contactNameWithRelationship.append(contact.getName());
				// The relationship is appended in brackets and coloured separately: a 4-character
				// name with relationship "Sister" gives spanStart 4 and spanEnd 13, covering "
				// (Sister)".
				if (StringUtils.isNotBlank(contact.getRelationship())) {
						int spanStart = contactNameWithRelationship.length();
						contactNameWithRelationship.append(" (" + contact.getRelationship() + ")");
						int spanEnd = contactNameWithRelationship.length();
						contactNameWithRelationship.setSpan(new ForegroundColorSpan(0xffaaaaaa), spanStart, spanEnd,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				nameField.setText(contactNameWithRelationship);

				ViewUtil.setText(contact.getEmail(), R.id.email, contactView);
				// A contact without a phone passes null to ViewUtil.setText for the phone view.
				String contactPhoneText = contact.hasPhone() ? contact.getPhoneNumber().getDisplayValue() : null;
				ViewUtil.setText(contactPhoneText, R.id.phone, contactView);

				contactsContainer.addView(contactView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				View deleteContacBtn = ViewUtil.findViewById(R.id.delete_contact, contactView);
				// The tag carries the contact to the single shared delete listener.
				deleteContacBtn.setTag(contact);
				deleteContacBtn.setOnClickListener(deleteContactClickListener);

				// Tapping anywhere on the row opens the contact for editing.
				ViewUtil.findViewById(R.id.contact_list_item_container, contactView).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								editContact(contact);
						}
				});
		}

		/**
		 * One listener shared by every row: it reads the contact from the view tag, deletes it at
		 * once without asking, rebuilds the list from storage and re-evaluates the test button,
		 * since the last contact may be gone.
		 */
		private final View.OnClickListener deleteContactClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
						final Contact contact = (Contact) view.getTag();

						Datasource.deleteEmergencyContact(contact, getApplicationContext());
						reloadContacts();
						updateTestButtonViewState();
				}
		};


		private void saveBtnHandler() {
				hideKeyboard();
				// The explicit save path is the only caller that asks about adding a contact.
				validateAndSave(readContactSettings(), /*redirect*/true, /*checkIfContactIsValid*/true, /*askForAddContact*/true);
		}

		private boolean validateAndSave(ContactSettings contactSettingsToSave,
																		boolean redirect,
																		boolean checkIfContactIsValid,
																		boolean askForAddContact) {
				// The non-short-circuit & makes both validators run, so both fields can show their
				// messages at once.
				if (fullNameTextEditor.validate() & (!phoneTextEditor.isEnabled() || phoneTextEditor.validate())) {
						if (checkIfContactIsValid) {
								Datasource.markPersonalPhoneNumberAsSaved(this);   // update personal phone number - don't validate phone silently
						}

						// The prompt is shown only once per screen, only when the settings being
						// saved have no contacts, and only if the user has not chosen "never ask";
						// returning false then leaves saving to the dialog's buttons.
						if (askForAddContact && !alreadyAskedForAddContact && !contactSettingsToSave.hasEmergencyContacts()
								&& Datasource.canEverAskForAddContacts(this)) {
								askForAddContact(contactSettingsToSave);
								return false;
						} else {
								return commitChanges(contactSettingsToSave, redirect);
						}
				} else {
						// Even on failure, a disabled phone editor holding a valid number is
						// marked as saved before the explanation dialog opens.
						if (!phoneTextEditor.isEnabled() && (phoneTextEditor.validate())) {
								Datasource.markPersonalPhoneNumberAsSaved(this);   // update personal phone number - don't validate phone silently
						}
						showNotNowExplanation(getString(R.string.enter_at_emergency_contact_missing_name_contact_phone),
								contactSettingsToSave);
						return false;
				}
		}

		private void askForAddContact(final ContactSettings contactSettings) {
				// The flag is set before the dialog is shown, so later saves from this screen
				// never ask again.
				this.alreadyAskedForAddContact = true;
				Utils.createAlertDialogBuilder(this)
						.setMessage(R.string.add_emergency_contact_question)
						.setPositiveButton(R.string.add_contact, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// Nothing is saved here directly; leaving for
										// ManageContactActivity pauses this activity, and onPause
										// saves the current fields.
										startNewContactCreation();
								}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// Re-enters validation with askForAddContact false so the
										// dialog does not return; the toast appears only if
										// commitChanges actually saved.
										if (validateAndSave(contactSettings, /*redirect*/true, /*checkIfContactIsValid*/true,
												/*askForAddContact*/false)) {
												Utils.showToast(getApplicationContext(), R.string.info_saved);
										}
								}
						})
						.setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// Records the choice before saving, so
										// canEverAskForAddContacts blocks the prompt on later
										// visits too.
										Datasource.neverAskForAddContactsAgain(getApplicationContext());
										if (validateAndSave(contactSettings, /*redirect*/true, /*checkIfContactIsValid*/true,
												/*askForAddContact*/false)) {
												Utils.showToast(getApplicationContext(), R.string.info_saved);
										}

								}
						})
						.show();
		}

		private boolean commitChanges(final ContactSettings contactSettings, boolean redirect) {
				// Nothing is written unless the PIN group passes; on success the settings are
				// saved with the completion flag set.
				if (pinAndQuestionValidator.validate()) {
						save(contactSettings, /*complete*/true, /*totalyRedirect*/false);
						if (redirect) {
								returnToMainScreen();
						}
						return true;
				}

				return false;

		}


		private void showToastAtCenter(final int messageId, int yOffsetDp) {
				Toast toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
				// Converts the dp offset to pixels and rounds it; every caller here passes 0,
				// which centres the toast exactly.
				toast.setGravity(Gravity.CENTER, 0, Math.round(Utils.dipToPixels((float)
						yOffsetDp, this)));
				toast.show();
		}

		private void launchReportTask(ContactSettings contactSettings,
																	ReportTask.Mode mode,
																	ReportTask.OnReportTaskEndListener reportTaskListener) {

				// The report uses the best current address, a 30-second timeout, the not-at-home
				// mode, the current GPS state and the last known address as a fallback.
				final AppAddress smartAddress = LocationUtils.resolveSmartLocation(this);
				final ReportTask reportTask = new ReportTask.Builder(contactSettings,
						mode,
						30000L, //timeout
						new Handler(),
						/*context*/this,
						(Help911Application) getApplication()
				).reportTaskEndListener(reportTaskListener)
						.homeMode(HomeModeActions.Mode.NotAtHome)
						.reportedAddress(smartAddress)
						.gpsEnabled(Utils.checkGPS(this))
						.fallbackAddress(LocationUpdateBroadcastReceiver.getLastKnownAddress())
						.build();

				// Nothing runs when there is no activity to host the progress dialog.
				if (reportTask != null && resolveActivity() != null) {
						reportTask.execute();

						progressDialog = new ProgressDialog(resolveActivity());
						progressDialog.setMessage(getString(R.string.report_in_progress));

						progressDialog.setCancelable(true);
						progressDialog.setIndeterminate(true);

						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
										// Cancelling the dialog cancels the task, and
										// ReportTaskEndListener then skips its result message
										// because task.isCancelled() is true.
										reportTask.cancel(true);
								}
						});
						progressDialog.show();

						// Stored only after execute, so testSendImpl's in-progress check applies
						// to the running task.
						this.reportTask = reportTask;
				}
		}

		private ScreenGroup getScreenGroup() {
				return (ScreenGroup) getParent();
		}

		private void setValues() {
				// Reads fresh settings from storage rather than the cache; the phone field is
				// disabled once a personal number has been saved, and the change-phone link
				// appears only when a phone exists.
				ContactSettings contactSettings = Datasource.getContactSettings(getApplicationContext());
				if (contactSettings != null) {
						if (contactSettings.getPhone() != null) {
								phoneTextEditor.setEditedText(contactSettings.getPhone().getDisplayValue());

								boolean enablePhoneTextEditor = !Datasource
										.isPersonalPhoneNumberHasBeenSaved(this);
								phoneTextEditor.setEnabled(enablePhoneTextEditor);
								TextView changePhoneBtn = (TextView) findViewById(R.id.change_phone);
								changePhoneBtn.setVisibility(View.VISIBLE);
								changePhoneBtn.setOnClickListener(changePhoneClickListener);
						} else {
								phoneTextEditor.setEnabled(true);
						}
						fullNameTextEditor.setEditedText(contactSettings.getFullName());
						pinEditor.setEditedText(contactSettings.getPinCode());
						secretAnswerEditor.setEditedText(contactSettings.getSecretAnswer());
						secretQuestionEditor.setEditedText(contactSettings.getSecretQuestion());

				}
		}

		private final View.OnClickListener changePhoneClickListener = view -> {
				// Opens phone verification on the host activity; onResume later shows the number
				// it stored.
				PhoneVerificationActivity.start(true, Utils.getHostActivity(this));
		};

		private void initContacts() {
				contactSettings = Datasource.getContactSettings(this);
				// Clearing the container before adding rows keeps repeated calls from duplicating
				// contacts.
				contactsContainer.removeAllViews();
				for (Contact contact : contactSettings.getEmergencyContacts()) {
						addContact(contact);
				}
		}

		private void save(final ContactSettings contactSettingsToSave,
											boolean complete,
											boolean totalyRedirect) {
				Datasource.saveSettings(contactSettingsToSave, complete, totalyRedirect, getApplicationContext());
				// The medical fields are copied from the UI before being written, so settings and
				// medical record are always saved together.
				readMedicalRecordFromUI();
				Datasource.saveMedicalRecord(getApplicationContext(), medicalRecord);
		}

		//==================MAIN_SCREEN================
		private void returnToMainScreen() {
				// First-run setup goes to the main screen; otherwise a hosting ScreenGroup removes
				// this activity, or the activity simply finishes.
				if (firstTimeLoaded) {
						goToMainScreen();
				} else if (getScreenGroup() != null) {
						getScreenGroup().destroyActivity();
				} else {
						finish();
				}
		}


		//=======SUPPORT_METHOD=================


		private void hideKeyboard() {
				// Skips the system call when the name editor is not attached.
				if (TextEditor.attached(fullNameTextEditor)) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(fullNameTextEditor.getEditor().getWindowToken(), 0);
				}
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
				outState.putBoolean("bk_first_time_screen", firstTimeLoaded);
				if (phonesToConvert != null) {
						outState.putStringArrayList(EXTRA_PHONES_TO_CONVERT, phonesToConvert);
				}
				// A non-null medicationsTE means the medical UI has been built; before that, the
				// editors that readMedicalRecordFromUI reads are still null.
				if(medicationsTE != null) {
						readMedicalRecordFromUI();
						outState.putString(MEDICAL_RECORD, MedicalRecord.toJson(medicalRecord).toString());
				}
				if(activePhotoEditor != null) {
						// Restored in initPhotoEditors by matching the stored id against "photo"
						// and "house".
						outState.putString("activePhotoEditor", activePhotoEditor.getFileId());
				}
				super.onSaveInstanceState(outState);
		}

		/**
		 * All, or nothing, validation - all fields are either empty, or required
		 */
		private static class AllOrNothingGroupRequiredTextEditor extends TextEditor {
				private List<? extends TextEditor> editors = new ArrayList<TextEditor>();

				private AllOrNothingGroupRequiredTextEditor(List<? extends TextEditor> editors) {
						// The group has no field of its own and only overrides validate, so it is
						// built without views.
						super((EditText) null, (TextView) null);
						this.editors = editors;
				}

				@Override
				public boolean validate(boolean showMessage) {
						// Example: PIN "1234" with blank question and answer is not all empty, so
						// only the question and answer editors are validated; all three blank
						// returns true without validating any of them.
						boolean result = true;
						boolean allEmpty = true;

						for (TextEditor editor : editors) {
								allEmpty &= Utils.isBlank(editor.getEditedText());
						}

						if (allEmpty) {
								return true;
						} else {
								for (TextEditor editor : editors) {
										if (Utils.isBlank(editor.getEditedText())) {
												result &= editor.validate(showMessage);
										}
								}

								return result;
						}
				}

		}

	private void readMedicalRecordFromView() {

	}

	@Override
		protected void onResume() {
				super.onResume();
				Utils.hideSoftKeyboard(this);

				// The flag is set only at the end of initAfterAuthentication. Before that,
				// the phone editor, contacts, the test button and photo editors are not set up yet.
				if (initialized) {
						// Refreshes the phone field from storage so that a number changed
						// elsewhere while paused is shown; with no stored number the field is
						// cleared.
						PhoneNumber phoneNumber = Datasource.readPhoneNumber(this);
						if (phoneNumber != null) {
								phoneTextEditor.setEditedText(phoneNumber.getDisplayValue());
						} else {
								phoneTextEditor.setEditedText("");
						}
						// Contacts added or edited in ManageContactActivity appear here because
						// the rows are rebuilt on each resume.
						reloadContacts();
						updateTestButtonViewState();
						if(activePhotoEditor != null) {
								// Lets the editor that started a capture pick up the media
								// returned while this screen was paused.
								activePhotoEditor.checkForMediaResult();
						}
				}
		}

		@Override
		protected void onPause() {
				super.onPause();

				if (initialized) {
						// Saves on every pause, marking the settings complete only when the PIN
						// group passes silent validation.
						save(readContactSettings(), pinAndQuestionValidator.validate(/*show error msg*/false), /*totalyRedirect*/false);
				}
		}

		private void reloadContacts() {
				// Refreshes the cached settings and rebuilds every contact row from storage.
				contactSettings = Datasource.getContactSettings(ContactSettingsActivity.this);
				initContacts();
		}

		@Override
		public boolean isDestroyed() {
				return destroyed;
		}

		/**
		 * Wraps an action so it runs only while the contact limit from max_contacts has not been
		 * reached; otherwise the configuration shows its limit message.
		 */
		abstract class CheckContactsNumberClickListener implements View.OnClickListener {
				@Override
				public void onClick(View view) {
						if (canAddMoreContacts()) {
								doAction();
						} else {
								showContactLimitForLiteMessage();
						}
				}

				private void showContactLimitForLiteMessage() {
						ConfigurationFactory.get(ContactSettingsActivity.this).showContactLimitReachedMessage(ContactSettingsActivity.this);
				}

				protected abstract void doAction();

		}

		@Override
		protected void onDestroy() {
				// Set first so a report that ends during teardown skips its UI work.
				destroyed = true;
				if (quickActionsImageSelector != null) {
						quickActionsImageSelector.cleanUp();
				}
				super.onDestroy();
		}

		private int getRemainingTestSendAttempts() {
				// Never negative: a limit of 3 with 5 recorded attempts gives -2, clamped to 0,
				// which the test-send button treats as the limit reached.
				final int result = ConfigurationFactory.get(this).getMaxTestSends() - Datasource.getTestSendAttempts(this);
				return result < 0 ? 0 : result;
		}

		private void initMedicalRecordsUi(final Bundle savedInstanceState) {
				// The text editors come first, then the photo editors, which are built with the
				// record's current image references, then the four selectors.
				initMedicalRecordTextEditors();
				initPhotoEditors(savedInstanceState);

				initGenderSelector();
				initBirthdaySelector();
				initHeightSelector();
				initBloodTypeSelector();

		}

		private void initPhotoEditors(Bundle savedInstanceState) {
				// Each PhotoEditor gets its own id ("photo" or "house"); starting a capture marks
				// it active, and an upload stores the new reference in the record and writes it to
				// storage at once, separately from save.
				photoImageEditor = new PhotoEditor((ViewGroup) ViewUtil.findViewById(R.id.btn_add_photo, this), medicalRecord
						.getPhotoImageReference(),
						"photo", quickActionsImageSelector, this, new PhotoEditor.PhotoEditorListener() {
						@Override
						public void startedTakingMedia() {
								activePhotoEditor = photoImageEditor;
						}

						@Override
						public void mediaUploaded(UriMediaReference uriMediaReference) {
								medicalRecord.setPhotoImageReference(uriMediaReference);
								Datasource.savePhotoImageReference(uriMediaReference, getApplicationContext());
						}
				});
				houseImageEditor = new PhotoEditor((ViewGroup) ViewUtil.findViewById(R.id.btn_house_photo, this), medicalRecord
						.getHouseImageReference(), "house",
						quickActionsImageSelector, this, new PhotoEditor.PhotoEditorListener() {
						@Override
						public void startedTakingMedia() {
								activePhotoEditor = houseImageEditor;
						}

						@Override
						public void mediaUploaded(UriMediaReference uriMediaReference) {
								medicalRecord.setHouseImageReference(uriMediaReference);
								Datasource.saveHouseImageReference(uriMediaReference, getApplicationContext());
						}
				});
				// Routes a pending media result back to the editor that started it before the
				// activity was recreated.
				if(savedInstanceState != null) {
						String activePhotoEditorName = savedInstanceState.getString("activePhotoEditor");
						if("photo".equals(activePhotoEditorName)) {
								activePhotoEditor = photoImageEditor;
						}
						if("house".equals(activePhotoEditorName)) {
								activePhotoEditor = houseImageEditor;
						}
				}
		}

		private void initMedicalRecordTextEditors() {
				// Each text editor is seeded from the current record when built.
				medicalConditionsTE = new TextEditor((EditText) findViewById(R.id.et_medical_conditions))
						.setEditedText(medicalRecord.getMedicalConditions());
				doctorsTE = new TextEditor((EditText) findViewById(R.id.et_doctors_phone_speciality))
						.setEditedText(medicalRecord.getDoctors());
				allergiesTE = new TextEditor((EditText) findViewById(R.id.et_allergies_and_reactions))
						.setEditedText(medicalRecord.getAllergies());
				medicationsTE = new TextEditor((EditText) findViewById(R.id.et_medications))
						.setEditedText(medicalRecord.getMedications());
				weightTE = new TextEditor((EditText) findViewById(R.id.et_weight));
				// Weight is shown only when the record has one; otherwise the field stays as laid
				// out.
				if (medicalRecord.getWeightInLbs() != null) {
						weightTE.setEditedText(medicalRecord.getWeightInLbs().toString());
				}
		}

		void readMedicalRecordFromUI() {
				medicalRecord.setMedicalConditions(medicalConditionsTE.getText());
				medicalRecord.setDoctors(doctorsTE.getText());
				medicalRecord.setAllergies(allergiesTE.getText());
				medicalRecord.setMedications(medicationsTE.getText());
				// A blank field is skipped, and text that does not parse as an integer, such as
				// "150.5", leaves the previous weight in place because the exception is swallowed.
				if (StringUtils.isNotBlank(weightTE.getEditedText())) {
						try {
								Integer weightInt = Integer.parseInt(weightTE.getText());
								medicalRecord.setWeightInLbs(weightInt);
						} catch (Exception e) {
						}
				}
		}

		private void initHeightSelector() {
				heightPicker =
						(TextView) ViewUtil.findViewById(R.id.height_selector, this);
				// Without a stored height, the picker keeps the text from the layout.
				if (medicalRecord.hasHeight()) {
						heightPicker.setText(medicalRecord.getHeightText());
				}
				heightPicker.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								HeightPickerDialog.HeightSelectionListener heightListener =
										new HeightPickerDialog.HeightSelectionListener() {
												@Override
												public void onHeightSet(int feet, int inches) {
														// The chosen height is stored in the record first,
														// and updateHeight then builds the label from it.
														medicalRecord.setHeight(feet, inches);
														updateHeight();
												}
										};
								new HeightPickerDialog(resolveActivity(), heightListener, medicalRecord.getFeet(), medicalRecord
										.getInches()).show();
						}
				});
		}

		private void updateHeight() {
				// If either part is missing, the label falls back to the "select" prompt.
				if (medicalRecord.getFeet() == null || medicalRecord.getInches() == null) {
						heightPicker.setText(R.string.select);
				} else {
						heightPicker.setText(
								getString(R.string.height_value, medicalRecord.getFeet(),
										medicalRecord.getInches()));
				}
		}

		private void initBirthdaySelector() {
				TextView birthdaySelector = (TextView) ViewUtil.findViewById(R.id.birthday_selector,
						this);
				if (medicalRecord.getBirthDate() != null) {
						birthdaySelector.setText(medicalRecord.getBirthDayText());
				}
				birthdaySelector.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								// With no birth date, the picker opens on today's date 20 years
								// earlier.
								Calendar calendar = Calendar.getInstance();
								if (medicalRecord.getBirthDate() != null) {
										calendar.setTime(medicalRecord.getBirthDate());
								} else {
										calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 20);
								}

								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH);
								int day = calendar.get(Calendar.DAY_OF_MONTH);
								new DatePickerDialog(resolveActivity(), birthdaySelectorListener, year, month, day).show();
						}
				});
		}

		DatePickerDialog.OnDateSetListener birthdaySelectorListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Calendar.getInstance keeps the current time of day, and only the date
						// fields are replaced; the month is zero-based, as DatePicker delivers it.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						medicalRecord.setBirthDate(cal.getTime());
						updateBirthdayView();
						Logger.info("Date set to the ", medicalRecord.getBirthDate());
				}
		};

		private void updateBirthdayView() {
				TextView birthdaySelector = (TextView) ViewUtil.findViewById(R.id.birthday_selector,
						this);
				// Shows the date in the default locale's short style, while initBirthdaySelector
				// uses the record's own text.
				birthdaySelector.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(medicalRecord.getBirthDate()));

		}

		private void initGenderSelector() {
				Spinner genderSelectorSpinner = (Spinner) ViewUtil.findViewById(R.id.gender_selector, this);
				ArrayAdapter<String> genderSpinnerAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.gender_items));
				genderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				genderSelectorSpinner.setAdapter(genderSpinnerAdapter);
				genderSelectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Position 0 is the "none" entry; any other position p maps to
								// Gender.values()[p - 1], so position 2 selects the second
								// constant.
								if (position == 0) {
										medicalRecord.setGender(null);
										return;
								}
								medicalRecord.setGender(MedicalRecord.Gender.values()[position - 1]);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
				});
				if (medicalRecord.getGender() != null) {
						// Maps back the other way: a stored constant with ordinal 0 selects
						// spinner position 1.
						genderSelectorSpinner.setSelection(medicalRecord.getGender().ordinal() + 1);
				}

		}

		private void initBloodTypeSelector() {
				Spinner bloodTypeSelector = (Spinner) ViewUtil.findViewById(R.id.blood_type_spinner, this);

				ArrayAdapter<String> bloodTypeSpinnerAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.blood_type_items));
				bloodTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				bloodTypeSelector.setAdapter(bloodTypeSpinnerAdapter);
				bloodTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Same offset scheme as gender: position 0 clears the blood type,
								// and position p selects BloodType.values()[p - 1].
								if (position == 0) {
										medicalRecord.setBloodType(null);
										return;
								}
								medicalRecord.setBloodType(MedicalRecord.BloodType.values()[position - 1]);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
				});
				if (medicalRecord.getBloodType() != null) {
						// ordinal + 1 restores the spinner position that onItemSelected maps back
						// to the same constant.
						bloodTypeSelector.setSelection(medicalRecord.getBloodType().ordinal() + 1);

				}
		}

	private class ReportTaskEndListener implements ReportTask.OnReportTaskEndListener {
				@Override
				public void onReportTaskEnd(final ReportTask.PostResult result, final Request request, final ReportTask task) {
						// Any failure from dismissing the dialog is ignored, so the result is
						// still handled.
						if (progressDialog != null) {
								try {
										progressDialog.dismiss();
								} catch (Exception e) {
										// Ignore
								}
						}

						// A destroyed activity gets no message, and its successful attempt is not
						// counted either.
						if (!destroyed) {
								String message = buildMessage(result);
								if (result.isSuccess()) {
										// Only successful sends count toward the test-send limit,
										// so a failed send does not use up an attempt.
										Datasource.incrementTestSendAttempts(getApplicationContext());
								}
								// A send the user cancelled through the progress dialog shows no
								// result.
								if (!task.isCancelled()) {
										final Activity activity = resolveActivity();

										if (activity != null) {
												// The configuration's flag tells whether the test-send
												// limit is reached (no attempts left).
												final boolean isLimitReached = getRemainingTestSendAttempts() == 0;
												ConfigurationFactory.get(activity)
														.reactOnTestSend(message, isLimitReached, getRemainingTestSendAttempts(), activity);
										} else //try to show at least a toast
										{
												// Without an activity, only a toast is possible, and
												// it uses the application context.
												Utils.showToast(getApplicationContext(), message);
										}
								}
						}
				}

				private String buildMessage(final ReportTask.PostResult result) {
						// A failed result shows the timeout text; a successful one shows "success"
						// followed by a newline.
						if (!result.isSuccess()) {
								return getString(R.string.test_send_timeout);
						} else {
								String stringValue = "success";
								if (!result.isSuccess()) {
										stringValue = "fail";
								}
								return stringValue.concat("\n");
						}
				}

		}

		@Override
		public Activity getActivity() {
				// Always returns this activity, while getContext prefers the hosting parent.
				return this;
		}
	}
