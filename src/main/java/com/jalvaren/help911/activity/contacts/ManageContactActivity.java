/*
 * Runs the screen for adding or editing one emergency contact. onCreate loads the stored
 * ContactSettings first, then picks the contact to edit (saved state, then the id from the intent,
 * then a new Contact). It then wires the buttons and builds the editors from that contact. The
 * PhoneEditor inner class switches between an empty placeholder and a flag, prefix and number
 * view, and opens the add-phone flow. When a contact has no phone, that flow first offers to pick
 * one from the system phonebook. Picked contacts are read on a background AsyncTask and copied
 * into the edited contact. Saving validates every field, rejects duplicates, stores the contact
 * and returns it to the caller.
 */
package com.jalvaren.help911.activity.contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.model.PhoneUtils;
import com.jalvaren.help911.ui.EmailTextEditor;
import com.jalvaren.help911.ui.RequiredTextEditor;
import com.jalvaren.help911.ui.TextEditor;
import com.jalvaren.help911.ui.TextEditorWrapper;
import com.jalvaren.help911.ui.Validator;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.PhoneNumberUtils;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.CountryListAdapter;

public class ManageContactActivity extends BaseActivity {

    /**
     * Key for the edited contact in the saved-instance bundle; private, unlike the two intent keys
     * below that callers use.
     */
    private static final String EXTRA_EDITED_CONTACT = "edited_contact";
    public static final String EXTRA_EDITED_CONTACT_ID = "edited_contact_id";
    public static final String EXTRA_CONTACT = "contact";

    /**
     * Request code that onActivityResult matches to recognise the phonebook pick result.
     */
    private static final int PICK_CONTACT_REQUEST = 3764;

    private ContactSettings contactSettings;

	private PhoneEditor phoneEditor;

	private TextEditor nameEditor;

	private TextEditor relationshipEditor;
	
	private TextEditor emailEditor;

	/**
	 * The model behind all editors; updateModelFromView copies editor text into it, and phonebook
	 * picks and phone dialogs write to it directly.
	 */
	private Contact editedContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_contact_activity);

        // Must run before initializeEditedContact, which looks the edited id up in these settings.
        contactSettings = Datasource.getContactSettings(this);

        initializeEditedContact(savedInstanceState);

		// Needs editedContact already set, for the header title and for filling the editors.
		initializeGenericListeners();
	}

    /**
     * Builds the editors and fills them from editedContact. It runs again after a phonebook pick,
     * so the new editors show the imported data.
     */
    private void initializeContactEditor() {
        View contactEditorRoot = ViewUtil.findViewById(R.id.phone_editor_container, this);
        // The phone wrapper is built as not required; the rule that a phone or an email must be
        // present is checked separately in save.
        phoneEditor = new PhoneEditor(createPhoneTextEditor(
                (EditText) ViewUtil.findViewById(R.id.phone_edit, this),
                (TextView) ViewUtil.findViewById(R.id.phoneValidationMsg, this), false),
                ViewUtil.findViewById(R.id.phone_editor_container, this));
        // With no phone yet, a tap on the phone area asks whether to search the phonebook or type
        // a number. Once a phone exists, the tap goes straight to the manual editor via the
        // runnable PhoneEditor supplies.
        phoneEditor.alternativeClickListener = new AlternativeClickListener() {
            @Override
            public void onClicked(View v,final Runnable startManualPhoneEditor) {
                if(!editedContact.hasPhone()){

                    Utils.createAlertDialogBuilder(ManageContactActivity.this)
                            .setMessage(R.string.search_phonebook_question)
                            .setNegativeButton(R.string.enter_manually, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startManualPhoneEditor.run();
                                }
                            }).setPositiveButton(R.string.use_phonebook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startSelectFromContacts();
                        }
                    }).show();
                } else {
                    startManualPhoneEditor.run();
                }
            }
        };

        nameEditor = new RequiredTextEditor(R.id.name_edit, R.id.nameValidationMsg, R.string.name_required, contactEditorRoot);
        relationshipEditor = new RequiredTextEditor(R.id.relationship_edit, R.id.relationshipValidationMsg, R.string.relationship_required, contactEditorRoot);

        emailEditor = new EmailTextEditor((EditText) ViewUtil.findViewById(R.id.email_edit, contactEditorRoot),
                (TextView) ViewUtil.findViewById(R.id.emailValidationMsg, contactEditorRoot), false);

        nameEditor.setEditedText(editedContact.getName());
        relationshipEditor.setEditedText(editedContact.getRelationship());
        emailEditor.setEditedText(editedContact.getEmail());
        // Shows the placeholder or the flag, prefix and number, depending on whether editedContact
        // has a phone number.
        phoneEditor.updateView();

    }

    private void initializeGenericListeners() {
		TextView btnNext = (TextView) findViewById(R.id.btn_next);
		btnNext.setText(R.string.btn_save);

		// A blank id means the contact was never stored, so the header reads add rather than edit.
		setHeaderTitle( Utils.isBlank(editedContact.getId()) ? R.string.add_contact : R.string.edit_contact);

		ViewUtil.show(btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Back discards unsaved edits and reports a cancel to the caller.
                setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.prevent_spamming).requestFocus();

        initializeContactEditor();

	}

	/**
	 * Saved state takes priority so edits survive recreation. An id from the intent is looked up
	 * only when settings exist, and a missing or unknown id falls back to an empty Contact.
	 */
	private void initializeEditedContact(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
            String editedContactId = getIntent().getStringExtra(EXTRA_EDITED_CONTACT_ID);
			if (Utils.isNotBlank(editedContactId)) {
                if(contactSettings != null){
                    editedContact = contactSettings.findEmergencyContactById(editedContactId);
                }
			}
			if (editedContact == null) {
                editedContact = new Contact();
			}
		} else {
			editedContact = (Contact) savedInstanceState.getSerializable(EXTRA_EDITED_CONTACT);
		}
	}

	private PhoneTextEditorWrapper createPhoneTextEditor(EditText etEditor, TextView tvValidation, boolean required) {
        return new PhoneTextEditorWrapper(new TextEditor(etEditor, tvValidation), required, this);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Editor text is copied into the model first, so typed but unsaved values are part of the
        // serialized contact.
        if (editedContact != null) {
			updateModelFromView();
            outState.putSerializable(EXTRA_EDITED_CONTACT, editedContact);
        }
    }

	private void updateModelFromView() {
        // Phone text is copied only when a PhoneNumber object exists; without one the number field
        // is hidden and its text cleared.
        if(editedContact.getPhoneNumber() != null){
            editedContact.getPhoneNumber().setNationalNumber(phoneEditor.getTextEditor().getEditedText());
        }
        editedContact.relationship(relationshipEditor.getEditedText());
        editedContact.email(emailEditor.getEditedText());
        editedContact.name(nameEditor.getEditedText());
	}

    private void save() {
        // The single & evaluates all four validate calls, so every invalid field shows its error
        // at once; && would stop at the first failure.
        if (phoneEditor.validate() & nameEditor.validate() & relationshipEditor.validate() & emailEditor.validate()) {

            // At least one of phone and email must be filled, and the error is shown on the phone
            // field.
            if(Utils.isBlank(phoneEditor.getTextEditor().getEditedText()) && Utils.isBlank(emailEditor.getEditedText())){
                phoneEditor.getTextEditor().showError(R.string.enter_phone_or_email);
                return;
            }

			updateModelFromView();
            // Runs after updateModelFromView so the lookups compare the values just typed.
            if(checkDuplicateContacts()){
                // A phone object whose number text is blank is dropped, so the contact is stored
                // without a phone.
                if(editedContact.getPhoneNumber() != null && Utils.isBlank(editedContact.getPhoneNumber().getNationalNumberText())){
                    editedContact.setPhoneNumber(null);
                }

                Datasource.saveEmergencyContact(editedContact, getApplicationContext());
                if (editedContact.hasPhone()) {
                    // The country of a saved phone is remembered in the datasource as the last
                    // used country code.
                    Datasource.saveLastCountryCode(editedContact.getPhoneNumber().getCountryCode(), this);
                }

                // The caller gets the saved contact under EXTRA_CONTACT.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTACT, editedContact));
                Utils.hideSoftKeyboard(this);
                finish();
            }
        }
    }

    /**
     * Both lookups always run, so a clash on phone and on email shows both errors. Returns true
     * only when neither an existing contact with the same phone nor one with the same email is
     * found.
     */
    private boolean checkDuplicateContacts(){
        Contact similarContactForPhone = contactSettings.findEmergencyContactWithSamePhone(editedContact);
        Contact similarContactForEmail = contactSettings.findEmergencyContactWithSameEmail(editedContact);

        if (similarContactForPhone != null) {
            phoneEditor.getTextEditor().showError(R.string.validation_such_phone_already_exists_in_your_contacts);
        }

        if(similarContactForEmail != null) {
            emailEditor.showError(R.string.validation_such_email_already_exists_in_your_contacts);
        }

        return similarContactForEmail == null && similarContactForPhone == null;
    }

    /**
     * Opens a system contact picker; when no app can handle the pick intent, a toast is shown and
     * nothing else changes.
     */
    private void startSelectFromContacts() {
        Intent selectContactIntent =new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(selectContactIntent,PICK_CONTACT_REQUEST);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(this, R.string.cannot_find_app_to_pick_contact);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other request codes are ignored.
        if(requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK){
            applySelectedContact(data);
        }
    }

    /**
     * Reads the picked contact in the background. It takes the first row of the picked URI for id,
     * display name and phone flag, then the first phone row and the first email row matching that
     * id. From these it builds a new Contact. It returns null when the URI gives no row or any
     * step throws; the exception is logged, and all three cursors are closed in finally.
     */
    AsyncTask<Uri,Void,Contact> createReadSelectedContactTask(){
        return new AsyncTask<Uri, Void, Contact>() {

            @Override
            protected Contact doInBackground(Uri[] params) {

                Uri contactData = params[0];
                String contactID = null;
                Cursor cur = null;
                Cursor cursorPhone = null;
                Cursor cursorEmail = null;
                try {

                    cur = getContentResolver().query(contactData, null, null, null, null);

                    if (cur != null) {
                        if (cur.moveToFirst()) {

                            // getColumnIndexOrThrow throws when the column is absent; the catch
                            // below turns that into a null result.
                            contactID = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String name = readField(ContactsContract.Contacts.DISPLAY_NAME, cur);

                            String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                            String phone = null;
                            // The phone table is queried only when the contact row reports "1" for
                            // HAS_PHONE_NUMBER; otherwise phone stays null.
                            if (hasPhone.equalsIgnoreCase("1")) {
                                cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{contactID},
                                        null);

                                if (cursorPhone != null) {
                                    if (cursorPhone.moveToFirst()) {
                                        phone = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    }
                                }
                            }

                            // Read e-mail addresses
                            cursorEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[]{contactID},
                                    null);

                            String emailAddress = null;
                            if (cursorEmail != null) {
                                if (cursorEmail.moveToFirst()) {
                                    emailAddress = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                }
                            }

                            // The raw phonebook text, or null when no phone was found, is handed
                            // to PhoneUtils for parsing into a PhoneNumber.
                            PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phone, ManageContactActivity.this);

                            Contact contact = new Contact()
                                    .email(emailAddress)
                                    .name(name)
                                    .phoneNumber(phoneNumber);

                            return contact;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("PotholeAlert", "Failed to get contact data", ex);
                } finally {
                    if (cur != null) cur.close();
                    if (cursorPhone != null) cursorPhone.close();
                    if (cursorEmail != null) cursorEmail.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                // On success the name, email and phone of the edited contact are replaced. The
                // relationship is not read from the phonebook, so it keeps its value, and the
                // editors are rebuilt from the contact.
                if(contact != null){
                    editedContact.name(contact.getName()).email(contact.getEmail()).phoneNumber(contact.getPhoneNumber());
                    initializeContactEditor();
                }
            }
        };
    }

    private void applySelectedContact(final Intent data) {

        AsyncTask<Uri,Void,Contact> createReadSelectedContactTask = createReadSelectedContactTask();
        // data.getData() is the URI of the picked contact, passed as the task's single parameter.
        createReadSelectedContactTask.execute(data.getData());

    }

    /**
     * Reads one string column of the cursor's current row by column name.
     */
    private String readField(String filedId, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(filedId));
    }

    /**
     * Phone text editor whose validator accepts blank text unless required. Non-blank text passes
     * only when Utils.getValidPhoneNumber returns non-null for it with the current countryCode.
     */
    public static class PhoneTextEditorWrapper extends TextEditorWrapper{

        private String countryCode;

        /**
         * Returns this so the call can be chained. PhoneEditor.validate sets it before each
         * validation so the number is checked against the contact's region.
         */
        public PhoneTextEditorWrapper setCountryCode(String countryCode){
            this.countryCode = countryCode;
            return this;
        }

        private boolean required;

        private Context context;

        public PhoneTextEditorWrapper(TextEditor textEditor, boolean required, final Context context) {
            super(textEditor);
            this.required = required;
            this.context = context;
            setValidator(new Validator() {

                // Holds the message from the last failing validate call; a passing call leaves it
                // unchanged.
                private String errorMessage;

                @Override
                public boolean validate(String text) {
                    if(Utils.isBlank(text)){
                        if(PhoneTextEditorWrapper.this.required){
                            errorMessage = PhoneTextEditorWrapper.this.context.getString(R.string.value_required);
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        if(Utils.getValidPhoneNumber(text, countryCode, context) == null){
                            errorMessage = PhoneTextEditorWrapper.this.context.getString(R.string.invalid_number);
                            return false;
                        } else {
                            return true;
                        }
                    }
                }

                @Override
                public String getErrorMessage() {
                    return errorMessage;
                }
            });
        }
    }

    /**
     * Hook that lets the activity intercept a tap on the phone area; it gets the runnable that
     * starts manual phone entry and decides whether to run it.
     */
    private interface AlternativeClickListener {
        void onClicked(View v,Runnable startManualPhoneEditor);
    }

    /**
     * Drives the phone row in two states. Without a phone number, a read-only placeholder is shown
     * and taps on it or the container start adding a phone. With one, the flag, the country prefix
     * and the editable national number are shown, and taps on the flag or prefix reopen the phone
     * dialog.
     */
    private class PhoneEditor {

        private PhoneEditHelper phoneEditHelper;

        private ImageView countryImage;

        private EditText textEditorDisabled;

        private AlternativeClickListener alternativeClickListener;

        private PhoneTextEditorWrapper textEditor;

        private View container;

        private TextView countryCodeText;

        private PhoneEditor(PhoneTextEditorWrapper textEditor, final View container) {
            this.textEditor = textEditor;

            this.countryImage = (ImageView) ViewUtil.findViewById(R.id.country_image, container);

            this.countryCodeText = (TextView) ViewUtil.findViewById(R.id.country_code_view, container);

            this.textEditorDisabled = (EditText) ViewUtil.findViewById(R.id.phone_edit_disabled, container);

            this.container = container;

            phoneEditHelper = new PhoneEditHelper(ManageContactActivity.this);
        }

        public boolean validate() {
            // With no phone number entered, phone validation passes; the phone-or-email rule in
            // save covers that case.
            if(editedContact.getPhoneNumber() == null) return true;
            textEditor.setCountryCode(editedContact.getPhoneNumber().getCountryCode());
            return textEditor.validate();
        }

        private TextEditor getTextEditor() {
            return textEditor;
        }

        public void updateView() {
            if(editedContact.getPhoneNumber() == null){
                ViewUtil.hide(this.countryImage, this.countryCodeText, this.textEditor.getEditor());

                ViewUtil.show(this.textEditorDisabled);
                this.textEditorDisabled.setOnClickListener(this.addPhoneClickListener);
                container.setOnClickListener(addPhoneClickListener);
                container.setClickable(true);
                // Clearing the hidden editor keeps save's blank-phone check seeing no phone in the
                // empty state.
                this.textEditor.setEditedText("");
            } else {
                ViewUtil.show(this.countryImage, this.countryCodeText, this.textEditor.getEditor());
                ViewUtil.hide(this.textEditorDisabled);
                this.countryImage.setOnClickListener(this.addPhoneClickListener);
                this.countryCodeText.setOnClickListener(this.addPhoneClickListener);

                String regionCode = editedContact.getPhoneNumber().getCountryCode();
                Integer imageId = CountryListAdapter.getCountryImage(regionCode);
                // The flag is hidden when CountryListAdapter has no image for the region.
                if (imageId != null) {
                    this.countryImage.setImageResource(imageId.intValue());
                    this.countryImage.setVisibility(View.VISIBLE);
                } else {
                    this.countryImage.setVisibility(View.GONE);
                }

                Integer countryPrefix = PhoneNumberUtils.getCountryCodeForRegion(regionCode, getApplicationContext());
                if (countryPrefix != null) {
                    // The numeric calling code for the region is formatted into the plus_prefix
                    // string; an unknown region leaves the prefix empty.
                    this.countryCodeText.setText(getString(R.string.plus_prefix, String.valueOf(countryPrefix)));
                } else {
                    this.countryCodeText.setText("");
                }
                // The container stops taking clicks so taps reach the number field; only the flag
                // and prefix open the dialog now.
                container.setOnClickListener(null);
                container.setClickable(false);
                this.textEditor.setEditedText(editedContact.getPhoneNumber().getNationalNumberText());
            }
        }

        /**
         * Shared by the placeholder, the container, the flag and the prefix. It defers to
         * alternativeClickListener when one is set, which initializeContactEditor does, and runs
         * addPhoneRunnable itself otherwise.
         */
        private final View.OnClickListener addPhoneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alternativeClickListener != null){
                    alternativeClickListener.onClicked(v, addPhoneRunnable);
                } else{
                    addPhoneRunnable.run();
                }
            }
        };

        private final Runnable addPhoneRunnable = new Runnable() {
            @Override
            public void run() {
                // Opens the phone dialog through PhoneEditHelper, passing the contact's current
                // phone number, which is null when none exists yet.
                phoneEditHelper.addPhone(null, new PhoneEditHelper.OnPhoneSubmittedCallback() {
                    @Override
                    public void phoneSubmitted(String regionCode, String nationalNumberText) {
                        // The submitted region and national number replace the contact's phone
                        // number, and the view is refreshed into the filled state.
                        editedContact.phoneNumber(new PhoneNumber(regionCode,
                                Long.valueOf(nationalNumberText), getApplicationContext()));

                        phoneEditor.updateView();
                    }

                }, editedContact.getPhoneNumber());

            }
        };

    }

}
