/*
 * Edits one address either as the user's home address or as a smart location tied to a Wi-Fi
 * router, depending on the Mode it was launched with. resolveState loads the address and mode from
 * the saved state or the launch intent. updateView builds the field editors and pre-fills them,
 * cleaning the street line with parseStreetAddress. Saving validates the editors, copies their
 * text back into editedAddress and stores it through Datasource. Every exit, and saving itself,
 * goes through the hosting ScreenGroup, so without one the save button does nothing.
 */
package com.jalvaren.help911.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.ui.RequiredTextEditor;
import com.jalvaren.help911.ui.TextEditor;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditHomeAddressActivity extends BaseActivity {

    /**
     * Matches a run of commas or semicolons with any whitespace around them, so "Main St ,; , Apt
     * 4" becomes "Main St, Apt 4" once each run is replaced by ", ".
     */
    private static final Pattern MULTIPLE_COMMA_PATTERN = Pattern.compile("(\\s*[,;]\\s*)+");
    /**
     * Matches commas and whitespace at either end of the line, including the trailing ", " that
     * the comma pattern can leave behind.
     */
    private static final Pattern REMOVE_EDGE_COMMA_PATTERN = Pattern.compile("(^[,\\s]+)|([,\\s]+$)");
    /**
     * Collapses the extra spaces left where cleanWord replaced a word with a single space.
     */
    private static final Pattern MULTIPLE_SPACES_PATTERN = Pattern.compile("(\\s{2,})");
    /**
     * Both keys are shared by the launch bundle from createLaunchAddressBundle and by the saved
     * instance state, so resolveState reads either source the same way.
     */
    private static final String EXTRA_MODE = "mode";
    private static final String KEY_ADDRESS = "sp_key_address";
    private RequiredTextEditor streetAddressEditor;
    private TextEditor zipEditor;
    private TextEditor notesEditor;
    /**
     * The address being edited and later persisted; it is filled from the editors only by
     * populateEditedAddress, just before a save or a state save.
     */
    private AppAddress editedAddress;
    private RequiredTextEditor cityEditor;
    private RequiredTextEditor stateEditor;
    private Mode mode;

    /**
     * resolveState must run before anything that reads editedAddress or mode; a null address ends
     * the screen at once, and the return stops updateView from dereferencing it.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edit_home_address_activity);
        resolveState(state);
        if(editedAddress == null) {
            finishInvalidActivity();
            return;
        }

        initSaveButton((TextView) findViewById(R.id.btn_next));
        setHeaderTitle(mode == Mode.HomeAddress ? R.string.home_address : R.string.smart_location);
        updateView();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ScreenGroup parent = getParentActivity();
                if(parent != null) {
                    parent.destroyActivity();
                } else {
                    finish();
                }
            }
        });

        // Runs on every onCreate, so the hint dialog appears again after the activity is
        // recreated.
        showHomeAddressHintDialog();
    }

    /**
     * Inside a ScreenGroup it closes this screen and returns to the main screen; otherwise it just
     * finishes. The toast uses the application context, so it still shows after the activity has
     * gone.
     */
    private void finishInvalidActivity() {
        ScreenGroup parent = getParentActivity();
        if(parent != null) {
            parent.destroyActivity();
            parent.goToMainScreen(null);
        } else {
            finish();
        }
        Utils.showRegularToast(getApplicationContext(), R.string.home_address_initialization_error, 2000);
    }

    /**
     * A fresh start reads the intent, a recreation reads the bundle. The mode is stored as an
     * ordinal, and a missing intent extra defaults to 0, which is HomeAddress.
     */
    private void resolveState(Bundle state) {
        if(state == null) {
            editedAddress = (AppAddress) getIntent().getSerializableExtra(KEY_ADDRESS);
            mode = Mode.values()[getIntent().getIntExtra(EXTRA_MODE, 0)];
        } else {
            editedAddress = (AppAddress) state.getSerializable(KEY_ADDRESS);
            mode = Mode.values()[state.getInt(EXTRA_MODE)];
        }

        // Only home-address mode has fallbacks: first the intent again, then the stored selected
        // map address. A smart location with no address stays null and makes onCreate finish the
        // screen.
        if(mode == Mode.HomeAddress && editedAddress == null) {
            editedAddress = (AppAddress) getIntent().getSerializableExtra(KEY_ADDRESS);
            if(editedAddress == null) editedAddress = Datasource.loadSelectedMapAddress(this);
        }
    }

    /**
     * Turns the shared "next" header button into the save button.
     */
    private void initSaveButton(TextView saveButton) {
        saveButton.setText(R.string.btn_save);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setVisibility(View.VISIBLE);
    }

    private void showHomeAddressHintDialog() {
        Utils.createAlertDialogBuilder(this)
                .setMessage(mode == Mode.HomeAddress ? R.string.home_address_hint : R.string.address_hint)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    /**
     * Returns silently when there is no ScreenGroup or MainActivity. The zip editor is validated
     * only after the three required editors all pass, because '&' binds tighter than '&&'.
     */
    private void save() {
        final ScreenGroup group = getParentActivity();
        if(group == null) return;
        final MainActivity parent = group.getMainActivity();
        if(parent == null) return;

        // Non-short-circuit '&' so every required field shows its validation message
        if(!(streetAddressEditor.validate() & cityEditor.validate() & stateEditor.validate()
                && zipEditor.validate())) return;

        // The editors hold the edits, so they must be copied into editedAddress before it is
        // persisted.
        populateEditedAddress();
        if(mode == Mode.HomeAddress) {
            saveHomeAddress(parent, group, true);
        } else if (mode == Mode.SmartLocation) {
            saveSmartLocation(parent, group);
        }
    }

    /**
     * Works on a mutable copy of the stored list. Any entry with the same router BSSID is dropped
     * before the edited one is appended: with stored [A(bssid x), B(bssid y)] and an edit for
     * bssid x, the saved list is [B, edit].
     */
    private void saveSmartLocation(final MainActivity parent, final ScreenGroup group) {
        List<AppAddress> smartLocations = new ArrayList<>(Datasource.loadSmartLocations(this));
        removeCurrentRouterLocation(smartLocations);
        smartLocations.add(editedAddress);
        Datasource.saveSmartLocations(smartLocations, this);
        showToastAndQuit(group);
    }

    private void showToastAndQuit(ScreenGroup group) {
        Utils.showRegularToast(getApplicationContext(), R.string.smart_location_saved, 2000);
        group.destroyActivity();
    }

    /**
     * Dereferences the Wi-Fi identifier and BSSID of the edited address and of every stored entry
     * without checks, so each of them must carry both.
     */
    private void removeCurrentRouterLocation(List<AppAddress> smartLocations) {
        final String bssid = editedAddress.getWifiIdentifier().getBssid();
        for (Iterator<AppAddress> iterator = smartLocations.iterator(); iterator.hasNext(); ) {
            final AppAddress address = iterator.next();
            if(address.getWifiIdentifier().getBssid().equals(bssid)) iterator.remove();
        }
    }

    /**
     * The home address is stored first. The smart-location prompt appears only when the flag is
     * set, Wi-Fi is on, the user has not declined before and no smart locations exist. "Assign
     * router" swaps this screen for the smart-location manager. "No" and cancel both record the
     * refusal and return to the main screen. The saved toast is shown while the dialog is still
     * open.
     */
    private void saveHomeAddress(MainActivity parent, final ScreenGroup group, boolean suggestToSetupSmartLocation) {
        Datasource.saveHomeAddress(getApplicationContext(), editedAddress);
        if(suggestToSetupSmartLocation && NetworkUtils.isWiFiEnabled(this) && !Datasource.isUserRefusedFromSmartLocationSetup(this)
                && !Datasource.hasSmartLocations(this)) {
            Utils.createAlertDialogBuilder(this)
                    .setMessage(R.string.setup_smart_location_question)
                    .setPositiveButton(R.string.assign_router, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            group.destroyActivity();
                            group.addScreen(AttachedActivity.ManageSmartLocations, null);
                        }
                    }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Datasource.userRefusedFromSmartLocationSetup(group);
                            group.destroyActivity();
                            group.goToMainScreen(null);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Datasource.userRefusedFromSmartLocationSetup(group);
                            group.destroyActivity();
                            group.goToMainScreen(null);
                        }
                    }).show();
            Utils.showToast(getApplicationContext(), R.string.home_address_saved);
            return;
        }

        // With no prompt, the screen closes right away and returns to the main screen.
        group.destroyActivity();
        group.goToMainScreen(null);
        Utils.showRegularToast(getApplicationContext(), R.string.home_address_saved, 2000);
    }

    /**
     * Must run after resolveState, because it reads editedAddress and mode. It creates fresh
     * editor wrappers each time, which save, hideKeyboard and populateEditedAddress then rely on.
     */
    private void updateView() {
        final View view = findViewById(R.id.edit_container);
        streetAddressEditor = new RequiredTextEditor(R.id.et_street_address, R.id.streetAddressValidationMsg,
                R.string.value_required, view);
        cityEditor = new RequiredTextEditor(R.id.et_city, R.id.cityValidationMsg, R.string.value_required, view);
        cityEditor.setHiddenVisibility(View.INVISIBLE);
        stateEditor = new RequiredTextEditor(R.id.et_state, R.id.stateValidationMsg, R.string.value_required, view);
        stateEditor.setHiddenVisibility(View.INVISIBLE);
        zipEditor = new TextEditor(R.id.et_zip, view);
        notesEditor = new TextEditor(R.id.et_notes, view);
        // Done or Go on the notes keyboard saves directly; returning true consumes the action.
        notesEditor.getEditor().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    save();
                    return true;
                }
                return false;
            }
        });

        // Only the street line is cleaned; city, state, zip and notes are shown as stored.
        streetAddressEditor.setEditedText(parseStreetAddress(editedAddress));
        cityEditor.setEditedText(editedAddress.getCity());
        stateEditor.setEditedText(editedAddress.getState());
        zipEditor.setEditedText(editedAddress.getZip());
        notesEditor.setEditedText(editedAddress.getNotes());

        // The router row is shown only for smart locations, with the network's SSID filled in.
        final ViewGroup wifiContainer = (ViewGroup) findViewById(R.id.wifi_router_container);
        if(mode == Mode.HomeAddress) {
            wifiContainer.setVisibility(View.GONE);
        } else {
            wifiContainer.setVisibility(View.VISIBLE);
            final TextView wifiName = (TextView) wifiContainer.findViewById(R.id.wifi_router_name);
            wifiName.setText(getString(R.string.wi_fi_association, editedAddress.getWifiIdentifier().getSsid()));
        }
    }

    /* package */ static String parseStreetAddress(AppAddress address) {
        String addressLine1 = address.getAddressLine1();
        if(Utils.isBlank(addressLine1)) return "";

        addressLine1 = cleanWord(addressLine1, address.getCountryCode());

        if(address.isUsa()) {
            addressLine1 = cleanWord(addressLine1, "USA");
            addressLine1 = cleanWord(addressLine1, "US");
            addressLine1 = cleanWord(addressLine1, "United States");
            addressLine1 = cleanWord(addressLine1, address.getCountry());
        }

        addressLine1 = cleanWord(addressLine1, address.getZip());
        addressLine1 = cleanWord(addressLine1, address.getCity());
        addressLine1 = cleanWord(addressLine1, address.getState());

        return normalizeAddressLine(addressLine1);
    }

    /**
     * The order matters: comma runs are merged first, so the edge pattern only sees single
     * separators; spaces are collapsed after that, and the result is trimmed.
     */
    private static String normalizeAddressLine(String addressLine) {
        addressLine = MULTIPLE_COMMA_PATTERN.matcher(addressLine).replaceAll(", ");
        final Matcher matcher = REMOVE_EDGE_COMMA_PATTERN.matcher(addressLine);
        if(matcher.find()) addressLine = matcher.replaceAll("");
        addressLine = MULTIPLE_SPACES_PATTERN.matcher(addressLine).replaceAll(" ");
        addressLine = addressLine.trim();
        return addressLine;
    }

    /**
     * A blank word leaves the line unchanged. The word is quoted, so its characters match
     * literally, and only whole-word, case-insensitive matches are replaced. A space replaces each
     * match so that the neighbouring words do not join; normalizeAddressLine removes it later.
     */
    private static String cleanWord(String addressLine1, String word) {
        if(Utils.isBlank(word)) return addressLine1;
        final Pattern pattern = Pattern.compile("\\b" + Pattern.quote(word.trim()) + "\\b", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(addressLine1);
        return matcher.replaceAll(" ");
    }

    /**
     * Copies the current editor text into the address before storing it, so unsaved edits survive
     * recreation. The mode is stored as its ordinal.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        hideKeyboard();
        if(editedAddress == null) {
            finishInvalidActivity();
            return;
        }
        populateEditedAddress();
        state.putSerializable(KEY_ADDRESS, editedAddress);
        state.putInt(EXTRA_MODE, mode.ordinal());
    }

    /**
     * Acts only when the street editor is attached and the activity is embedded in a parent
     * activity.
     */
    private void hideKeyboard() {
        if(!TextEditor.attached(streetAddressEditor) || getParent() == null) return;
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(streetAddressEditor.getEditor().getWindowToken(), 0);
    }

    /**
     * Overwrites every editable field of editedAddress with the current editor text.
     */
    private void populateEditedAddress() {
        editedAddress.setAddressLine1(streetAddressEditor.getText());
        editedAddress.setAddressLine1(streetAddressEditor.getText());
        editedAddress.setCity(cityEditor.getText());
        editedAddress.setState(stateEditor.getText());
        editedAddress.setZip(zipEditor.getText());
        editedAddress.setNotes(notesEditor.getText());
    }

    /**
     * Writes the same keys and ordinal encoding that resolveState reads back.
     */
    public static Bundle createLaunchAddressBundle(Mode mode, AppAddress address) {
        final Bundle result = new Bundle();
        result.putInt(EXTRA_MODE, mode.ordinal());
        result.putSerializable(KEY_ADDRESS, address);
        return result;
    }

    /**
     * Modes are persisted by ordinal, so reordering these constants changes the meaning of saved
     * and launch values.
     */
    public enum Mode {
        HomeAddress, SmartLocation
    }
}
