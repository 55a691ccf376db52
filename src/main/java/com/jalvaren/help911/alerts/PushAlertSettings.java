/*
 * An Android screen for managing push alert subscriptions: a list of jurisdictions, each with its
 * named addresses, plus a set of alert categories. Each user action changes the shared
 * PushAlertSettingsStateV2 in `state`. These actions are picking an area through
 * AddPushAreaActivity, deleting entries in a multi-choice dialog, editing categories, and syncing
 * disabled entries. The action then calls refreshJurisdictionSubscription, which saves the state
 * and starts TurnOnPushTask or TurnOffPushTask. Each action passes an OperationCallback, which is
 * kept in a field so the registration receiver can also report the outcome; failure handlers
 * reload the saved state and roll the change back. operationStarted and operationStopped bracket
 * every request, and several handlers ignore input while operationInProgress is set.
 */
package com.jalvaren.help911.alerts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.activity.DeliverResultActivity;
import com.jalvaren.help911.activity.DestroyAwareContext;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.task.TaskResult;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.ui.ViewVisitor;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.RegisterReceiverUtil;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements DestroyAwareContext through its own destroyed flag, which is cleared in onResume and
 * set in onDestroy; both push tasks read it before touching views.
 */
public class PushAlertSettings extends BaseActivity implements DestroyAwareContext, DeliverResultActivity {

    /**
     * Code for the Activity result
     */
    public static final int SELECT_AREA_REQUEST_CODE = 3223;
    /**
     * Shown while a subscription request runs. It is set to INVISIBLE rather than GONE afterwards,
     * so the layout keeps its space.
     */
    private ProgressBar pushProgress;
    /**
     * Rebuilt by syncAreaViews on every redraw. It is null until the first syncAreaViews, which
     * onResume triggers through updateView, and operationStarted/operationStopped iterate it.
     */
    private List<View> controls;
    /**
     * In-memory copy of the saved settings. It is replaced from Datasource on resume, on the
     * settings broadcast and in failure paths, so callbacks read this field rather than a
     * reference captured earlier.
     */
    private PushAlertSettingsStateV2 state;
    /**
     * The header save button, relabelled Delete and shown only while at least one jurisdiction is
     * subscribed.
     */
    private TextView deleteButton;

    /**
     * Entries ticked in the delete dialog; a fresh set is created each time the dialog opens.
     */
    private Set<JurisdictionWithLocations> selectedJurisdictionsToDelete;
    /**
     * Snapshot of the subscribed locations taken when the delete dialog opens. The dialog's
     * `which` indices point into this list, not into state.
     */
    private List<JurisdictionWithLocations> jurisdictions;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_push_alerts);
        initializeViews();
        applyTheme();
    }

    /**
     * Walks the view tree under R.id.controls and restyles each view tagged "dtheme_text_color"
     * through applyTextColor, passing black text and header_background_v2 as the background. For
     * example, a tagged TextView simply becomes black. A tagged ImageView is tinted black and
     * takes its USE_FOR_WHITE_BACKGROUND_AND_BLACK_TEXT image only if the header colour resolves
     * to exactly Color.WHITE.
     */
    private void applyTheme() {
        View theme = findViewById(R.id.controls);
        ViewUtil.visitViewAndChildren(theme,
                new ViewVisitor.TagMatcherViewVisitor("dtheme_text_color") {
                    @Override
                    protected void doAction(final View v) {
                        Context appContext = getApplicationContext();
                        final int textColor = Utils.getColorCompat(android.R.color.black, appContext);
                        final int headerColor = Utils.getColorCompat(R.color.header_background_v2, appContext);
                        applyTextColor(v, textColor, headerColor);
                    }
                });
    }

    /**
     * Binds the views and their listeners, and loads the state once so the delete button's
     * visibility can be decided. onResume loads the state again before the first full redraw.
     */
    private void initializeViews() {
        tapSelectAreaText = findViewById(R.id.tap_select_area_text);

        selectPushCategories = findViewById(R.id.select_category_control);
        selectPushCategories.setOnClickListener(selectPushAlertCategoryListener);
        selectAreaButton = findViewById(R.id.select_area_control);

        selectAgencyButton = findViewById(R.id.select_agency_control);

        pushAlertsJurisdictionContainer = findViewById(R.id.push_alerts_jurisdiction_container);

        View cancel = findViewById(R.id.btn_cancel);
        // Cancel is forced visible and goes through goBack, the same path as the hardware back
        // key.
        cancel.setVisibility(View.VISIBLE);

        cancel.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View v) {
                goBack();
            }
        });

        pushProgress = findViewById(R.id.push_progress);
        pushProgress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.light_blue_button), PorterDuff.Mode.MULTIPLY);

        // Must run before updateDeleteButtonVisibility, which reads state.hasJurisdictions.
        state = Datasource.getPushAlertSettingsState(this);

        deleteButton = (TextView) ViewUtil.findViewById(R.id.btn_header_save, this);
        deleteButton.setText(R.string.delete);
        updateDeleteButtonVisibility();

        deleteButton.setOnClickListener(deleteClickListener);
        selectAgencyButton.setOnClickListener(selectAgencyClickListener);

        pushAlertsStatusLabel = (TextView) ViewUtil.findViewById(R.id.push_alerts_status, this);

        syncContainer = ViewUtil.findViewById(R.id.sync_container, this);
        syncButton = ViewUtil.findViewById(R.id.sync_alerts, syncContainer);
        // Re-sends the subscription when some entries have pushEnabled false, which is the case
        // syncAreaViews uses to reveal this button.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (state.getSubscribedLocations() == null || state.getSubscribedLocations().isEmpty()) {
                    return;
                }

                // Copies the disabled entries before the request, so the failure handler knows
                // which ones to mark back. Lists.newArrayList turns the lazy filtered view into a
                // fixed list.
                final List<JurisdictionWithLocations> unsyncedJurisidictions = Lists.newArrayList(
                        Iterables.filter(state.getSubscribedLocations(), new Predicate<JurisdictionWithLocations>() {
                            @Override
                            public boolean apply(final JurisdictionWithLocations jurisdictionWithLocations) {
                                return !jurisdictionWithLocations.getApiEndPoint().isPushEnabled();
                            }
                        }));

                // Nothing is out of sync, so only a redraw is needed, and it hides the sync
                // container.
                if (unsyncedJurisidictions.isEmpty()) {
                    updateView();
                    return;
                }

                OperationCallback operationCallback = new OperationCallback() {
                    @Override
                    public void operationSuccessful() {
                        Utils.showToast(getApplicationContext(), R.string.alerts_synced);
                        if (state.getSubscribedLocations() == null) {
                            return;
                        }
                        for (JurisdictionWithLocations jwl : state.getSubscribedLocations()) {
                            jwl.getApiEndPoint().setPushEnabled(true);
                        }

                        Datasource.savePushAlertSettingsState(state, getApplicationContext());
                        updateView();
                    }

                    @Override
                    public void operationFailed() {
                        Utils.showToast(getApplicationContext(), R.string.alerts_sync_failed);

                        // Marks disabled again only those entries whose jurisdiction equals one in
                        // the snapshot. For example, if A is enabled and B is disabled, the
                        // snapshot is [B], and after a failure only B is set to false while A
                        // keeps its flag.
                        for (JurisdictionWithLocations jwl : state.getSubscribedLocations()) {
                            if (Iterables.any(unsyncedJurisidictions, new Predicate<JurisdictionWithLocations>() {
                                @Override
                                public boolean apply(final JurisdictionWithLocations jurisdictionWithLocations) {
                                    return jurisdictionWithLocations.getApiEndPoint().getJurisdiction()
                                            .equals(jwl.getApiEndPoint().getJurisdiction());
                                }
                            })) {
                                jwl.getApiEndPoint().setPushEnabled(false);
                            }
                        }

                        Datasource.savePushAlertSettingsState(state, getApplicationContext());
                        updateView();
                    }
                };
                refreshJurisdictionSubscription(operationCallback);
            }
        });

    }


    /**
     * Hint shown only while no jurisdiction is subscribed; syncAreaViews swaps it with the status
     * label.
     */
    TextView tapSelectAreaText;
    private TextView pushAlertsStatusLabel;
    private View syncButton;
    private View syncContainer;
    private View selectAreaButton;
    private View selectAgencyButton;
    private LinearLayout pushAlertsJurisdictionContainer;
    protected View selectPushCategories;

    /**
     * Adds an agency only when none is subscribed yet. Otherwise it shows the remove_agency_first
     * dialog instead of opening the area picker.
     */
    private final View.OnClickListener selectAgencyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (operationInProgress) {
                return;
            }

            if (state.hasJurisdictions()) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(resolveActivity());
                dlg.setMessage(R.string.remove_agency_first);
                dlg.setPositiveButton(R.string.btn_ok, null);
                dlg.show();
            } else {
                startChangeLocation();
            }
        }

    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (!state.hasJurisdictions()) {
                return;
            }

            // Starts a new selection each time the dialog opens, so ticks from an earlier dialog
            // never carry over.
            selectedJurisdictionsToDelete = new HashSet<>();
            jurisdictions = new ArrayList<>(state.getSubscribedLocations());
            List<String> titles = new ArrayList<>(jurisdictions.size());
            for (JurisdictionWithLocations jurisdictionWithLocations : jurisdictions) {
                titles.add(jurisdictionWithLocations.getApiEndPoint().getTitle());
            }
            Utils.createAlertDialogBuilder(PushAlertSettings.this)
                    .setTitle(R.string.select_to_delete)
                    .setMultiChoiceItems(
                            titles.toArray(new String[titles.size()]),
                            new boolean[titles.size()],
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which,
                                                    final boolean isChecked) {
                                    // Adds or removes the JurisdictionWithLocations object itself;
                                    // ticking the same row twice leaves one entry because this is
                                    // a set.
                                    if (isChecked) {
                                        selectedJurisdictionsToDelete.add(jurisdictions.get(which));
                                    } else {
                                        selectedJurisdictionsToDelete.remove(jurisdictions.get(which));
                                    }
                                }
                            }).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Confirming with nothing ticked closes the dialog without touching
                            // the state.
                            if (selectedJurisdictionsToDelete.isEmpty()) {
                                return;
                            }
                            deleteJurisdictions(selectedJurisdictionsToDelete);
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).show();
        }

    };

    /**
     * Editing categories requires at least one subscribed jurisdiction.
     */
    private View.OnClickListener selectPushAlertCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!validateAreaSelected()) {
                return;
            }

            showPushCategoriesSelectionDialog();
        }
    };

    /**
     * Removes the chosen entries from state and then asks refreshJurisdictionSubscription to
     * re-subscribe. That call picks TurnOffPushTask when nothing is left or no categories are
     * selected, for example when the last jurisdiction is deleted. It is ignored while another
     * request is in progress.
     */
    private void deleteJurisdictions(final Set<JurisdictionWithLocations> jurisdictions) {
        if (operationInProgress) {
            return;
        }

        if (state.getSubscribedLocations() == null) {
            return;
        }

        // Returns early, with no save or network call, when none of the requested entries is
        // currently subscribed.
        boolean containsAny = false;
        for (final JurisdictionWithLocations existing : state.getSubscribedLocations()) {
            if (jurisdictions.contains(existing)) {
                containsAny = true;
                break;
            }
        }

        if (!containsAny) {
            return;
        }

        // state.remove reports -1 for an entry it did not remove. A request is sent only if at
        // least one removal really happened; otherwise the state is only saved and redrawn.
        boolean proceedWithPush = false;
        for (final JurisdictionWithLocations toDelete : jurisdictions) {
            final int idx = state.remove(toDelete);
            if (idx != -1) {
                proceedWithPush = true;
            }
        }

        if (!proceedWithPush) {
            Datasource.savePushAlertSettingsState(state, getApplicationContext());
            updateView();
            return;
        }

        final OperationCallback callback = new OperationCallback() {
            @Override
            public void operationSuccessful() {
                reportPushUpdateOrDisable();
            }

            @Override
            public void operationFailed() {
                // refreshJurisdictionSubscription already saved the state without the deleted
                // entries. Reloading and re-adding them through addOrUpdateJurisdiction, then
                // saving, restores the list to what it was before the delete.
                state = Datasource.getPushAlertSettingsState(getApplicationContext());

                if (state.getSubscribedLocations() != null) {
                    for (final JurisdictionWithLocations jurisdictionWithLocations : jurisdictions) {
                        state.addOrUpdateJurisdiction(jurisdictionWithLocations);
                    }

                    Datasource.savePushAlertSettingsState(state, getApplicationContext());
                }

                syncAreaViews();
            }

        };

        refreshJurisdictionSubscription(callback);
        // Redraws right after starting the request, so the reduced list shows while the task runs.
        syncAreaViews();
    }

    /**
     * Re-attaches the area button's listener and redraws both the jurisdiction list and the delete
     * button from the current state.
     */
    protected void updateView() {
        selectAreaButton.setOnClickListener(changeLocationClickListener);

        syncAreaViews();

        updateDeleteButtonVisibility();
    }

    private void updateDeleteButtonVisibility() {
        if (!state.hasJurisdictions()) {
            ViewUtil.hide(deleteButton);
        } else {
            ViewUtil.show(deleteButton);
        }
    }

    /**
     * Rebuilds the jurisdiction rows from scratch on each call. For example, with two
     * jurisdictions where one has pushEnabled false, the status label is shown, the hint is hidden
     * and the sync container appears. With no jurisdictions the status and sync views are hidden
     * and only the hint shows.
     */
    private void syncAreaViews() {
        pushAlertsJurisdictionContainer.removeAllViews();
        controls = new ArrayList<>();

        boolean hasAnyJurisdictions = false;
        boolean hasAnyOfPushSettingsInvalid = false;
        if (state.getSubscribedLocations() != null && !state.getSubscribedLocations().isEmpty()) {
            hasAnyJurisdictions = true;
            for (JurisdictionWithLocations jurisdictionWithLocations : state.getSubscribedLocations()) {
                addEndPointView(jurisdictionWithLocations);
                if (!jurisdictionWithLocations.getApiEndPoint().isPushEnabled()) {
                    hasAnyOfPushSettingsInvalid = true;
                }
            }
        }

        if (hasAnyJurisdictions) {
            ViewUtil.show(pushAlertsStatusLabel);
            ViewUtil.hide(tapSelectAreaText);

            if (hasAnyOfPushSettingsInvalid) {
                ViewUtil.show(syncContainer);
            } else {
                ViewUtil.hide(syncContainer);
            }
        } else {
            ViewUtil.hide(syncContainer);
            ViewUtil.hide(pushAlertsStatusLabel);
            ViewUtil.show(tapSelectAreaText);
        }

        // These two buttons are added on every rebuild, so operationStarted and operationStopped
        // always cover them.
        controls.add(syncButton);
        controls.add(selectAgencyButton);
    }

    /**
     * Adds one row per jurisdiction, holding its title and a black TextView for each of its
     * addresses.
     */
    private void addEndPointView(final JurisdictionWithLocations jurisdictionWithLocations) {
        // Inflated without a parent; the row's layout params are supplied when it is added to the
        // container.
        final View switchView = getLayoutInflater().inflate(R.layout.jurisdiction_push_switch, null);

        final TextView jurisdictionLabel = switchView.findViewById(R.id.jurisdiction_label);
        jurisdictionLabel.setText(jurisdictionWithLocations.getApiEndPoint().getTitle());

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        pushAlertsJurisdictionContainer.addView(switchView, layoutParams);

        final LinearLayout addressContainer = switchView.findViewById(R.id.named_address_container);

        int color = Utils.getColorCompat(android.R.color.black, this);

        for (AppAddress address : jurisdictionWithLocations.getLocations()) {
            String addressName = address.getName();

            // A null or empty address name falls back to the auto_subscribed label when the
            // address was auto-subscribed, and to default_value_for_address otherwise.
            if (addressName == null || addressName.isEmpty()) {
                if (address.isAutoSubscribed()) {
                    addressName = getString(R.string.auto_subscribed);
                } else {
                    addressName = getString(R.string.default_value_for_address);
                }
            }

            final TextView nameTextView = new TextView(addressContainer.getContext());
            nameTextView.setTextColor(color);
            nameTextView.setText(addressName);
            addressContainer.addView(nameTextView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }


    /**
     * Picks one of three toasts after a successful request. Enabled jurisdictions with categories
     * gives push_subscription_updated. Enabled jurisdictions with no categories gives
     * push_categories_turned_off. No enabled jurisdiction gives push_subscription_disabled.
     */
    private void reportPushUpdateOrDisable() {
        if (state.hasEnabledJurisdictions() && state.hasSelectedCategories()) {
            Utils.showShortToast(getApplicationContext(), R.string.push_subscription_updated);
        } else if (state.hasEnabledJurisdictions()) {
            Utils.showShortToast(getApplicationContext(), R.string.push_categories_turned_off);
        } else {
            Utils.showShortToast(getApplicationContext(), R.string.push_subscription_disabled);
        }

    }

    /**
     * Marks the screen busy, stores the callback, saves the state in both branches before any task
     * starts, and then chooses a task. Registration needs both a subscribed jurisdiction and at
     * least one category; either one missing leads to unregistering.
     */
    private void refreshJurisdictionSubscription(final OperationCallback operationCallback) {
        operationStarted();
        // gcmBroadcastReceiver's RegisterPushTask reports through this field, so a newer request
        // replaces the callback of an older one.
        this.operationCallback = operationCallback;

        if (state.hasJurisdictions() && state.hasSelectedCategories()) {
            Datasource.savePushAlertSettingsState(state, getApplicationContext());
            new TurnOnPushTask(operationCallback).execute();
        } else {
            Datasource.savePushAlertSettingsState(state, getApplicationContext());
            new TurnOffPushTask(this, operationCallback).execute();
        }
    }

    /**
     * Callback of the most recent request, read by the registration receiver's success and failure
     * handlers.
     */
    private OperationCallback operationCallback;

    /**
     * Clears the destroyed flag, reloads the saved state and registers settingsUpdated, which
     * onPause unregisters. It then redraws, which also populates `controls`.
     */
    @Override
    protected void onResume() {
        super.onResume();
        destroyed = false;

        state = Datasource.getPushAlertSettingsState(this);

        // The sender's intent must carry both this action and this category for settingsUpdated to
        // receive it.
        final IntentFilter filter = new IntentFilter("push_settings_updated");
        filter.addCategory("push_settings_category");
        RegisterReceiverUtil.registerNotExportedReceiver(settingsUpdated, filter, this);

        updateView();
    }

    /**
     * Returns false and shows the select_agency_first dialog when no jurisdiction is subscribed;
     * callers stop on false.
     */
    private boolean validateAreaSelected() {
        if (!state.hasJurisdictions()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(resolveActivity());
            dlg.setMessage(R.string.select_agency_first);
            dlg.setPositiveButton(R.string.btn_ok, null);
            dlg.show();
            return false;
        }
        return true;
    }

    /**
     * Merges incoming entries into state by jurisdiction. A missing entry is added, an existing
     * disabled entry is re-enabled, and an existing enabled entry is skipped. A request is sent
     * only if at least one entry changed.
     */
    private void addNewJurisdictions(final List<JurisdictionWithLocations> jurisdictionWithLocations) {
        if (jurisdictionWithLocations == null || jurisdictionWithLocations.isEmpty()) {
            return;
        }

        boolean proceedWithPush = false;
        final AtomicBoolean cleanSetup = new AtomicBoolean(false);

        // Records exactly which entries this call added or re-enabled, so the failure handler can
        // disable only those.
        final List<JurisdictionWithLocations> newEndPoints = new ArrayList<>();
        final List<JurisdictionWithLocations> enabledEndPoints = new ArrayList<>();

        for (final JurisdictionWithLocations newJurisdiction : jurisdictionWithLocations) {
            final JurisdictionWithLocations existing = state.findEndPoint(newJurisdiction
                    .getApiEndPoint().getJurisdiction());

            if (existing == null) {
                newEndPoints.add(newJurisdiction);
                state.addOrUpdateJurisdiction(newJurisdiction);
                proceedWithPush = true;
            } else if (!existing.getApiEndPoint().isPushEnabled()) {
                enabledEndPoints.add(existing);
                existing.getApiEndPoint().setPushEnabled(true);
                proceedWithPush = true;
            }
        }

        if (!proceedWithPush) {
            return;
        }

        refreshJurisdictionSubscription(new OperationCallback() {
            @Override
            public void operationSuccessful() {
                if (cleanSetup.get()) {
                    Utils.showShortToast(getApplicationContext(), R.string.push_registration_completed);
                } else {
                    reportPushUpdateOrDisable();
                }
            }

            @Override
            public void operationFailed() {
                // Reloads the state that refreshJurisdictionSubscription saved, which still
                // includes the new entries, and marks the touched ones pushEnabled false before
                // saving. The entries stay listed but out of sync, so the sync button shows.
                state = Datasource.getPushAlertSettingsState(getApplicationContext());

                disableEndPoints(newEndPoints);
                disableEndPoints(enabledEndPoints);

                Datasource.savePushAlertSettingsState(state, getApplicationContext());
                updateView();
            }

            // Looks each entry up again by jurisdiction, because the objects in the lists belong
            // to the state instance that the reload replaced.
            private void disableEndPoints(List<JurisdictionWithLocations> list) {
                for (JurisdictionWithLocations toDisable : list) {
                    JurisdictionWithLocations jwl = state
                            .findEndPoint(toDisable.getApiEndPoint().getJurisdiction());
                    if (jwl != null) {
                        jwl.getApiEndPoint().setPushEnabled(false);
                    }
                }
            }
        });

    }


    /**
     * Opens a multi-choice dialog seeded from the saved categories. A changed selection is saved
     * and re-subscribed; an unchanged one only closes the dialog.
     */
    private void showPushCategoriesSelectionDialog() {
        if (operationInProgress) {
            return;
        }

        final List<PushCategory> initialSelectedValues = Datasource.getPushAlertsCategories(getApplicationContext());

        // Initial ticks are placed by PushCategory.index(), while clicks map back through the
        // position in availableCategories, so the two orderings must match.
        final boolean[] initiallySelectedItems = new boolean[PushCategory.values().length];
        for (PushCategory pushCategory : initialSelectedValues) {
            initiallySelectedItems[pushCategory.index()] = true;
        }

        // Working copy edited by the checkbox listener; it starts from the saved values.
        final List<PushCategory> selectedItems = new ArrayList<>(initialSelectedValues);
        final List<PushCategory> availableCategories = new ArrayList<>(Arrays.asList(PushCategory.values()));

        // The positive button gets a null listener here and its real listener after show().
        // Replacing a button's listener after showing stops the dialog from dismissing itself,
        // which lets the empty-selection check keep it open. getButton returns null before show().
        final AlertDialog dialog = Utils.createAlertDialogBuilder(this)
                .setTitle(R.string.select_category)
                .setMultiChoiceItems(PushCategory.getAllNames(availableCategories), initiallySelectedItems,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                            final PushCategory category = availableCategories.get(which);

                            if (isChecked) {
                                selectedItems.add(category);
                            } else {
                                selectedItems.remove(category);
                            }
                        }
                    }).setPositiveButton(R.string.btn_ok, null).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An empty selection is refused with a toast, and the dialog stays open for
                // another choice.
                if (selectedItems.isEmpty()) {
                    // show message here
                    Utils.showToast(getApplicationContext(), R.string.please_select_category);
                    return;
                }

                // Compares as sets. For example, [A, B] against saved [B, A] counts as unchanged
                // and sends no request.
                if (!containsSameElementsInAnyOrder(selectedItems, initialSelectedValues)) {
                    // Kept so the failure handler can restore the earlier categories.
                    final List<PushCategory> previousCategories = state.getCategories();
                    state.setCategories(selectedItems);
                    Datasource.savePushAlertCategories(state.getCategories(), getApplicationContext());

                    refreshJurisdictionSubscription(new OperationCallback() {
                        @Override
                        public void operationSuccessful() {
                            reportPushUpdateOrDisable();
                        }

                        @Override
                        public void operationFailed() {
                            // Shows a toast, reloads the saved state, puts the previous categories
                            // back and saves them, so the stored categories match what the server
                            // last accepted.
                            Utils.showToast(getContext(), R.string.failed_to_update_categories);
                            state = Datasource.getPushAlertSettingsState(getApplicationContext());
                            state.setCategories(previousCategories);
                            Datasource.savePushAlertCategories(state.getCategories(), getApplicationContext());
                            updateView();
                        }

                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Attached to the area button in updateView. Unlike the agency button, it requires an existing
     * jurisdiction before opening AddPushAreaActivity.
     */
    private DoubleClickProtectionOnClickListener changeLocationClickListener = new DoubleClickProtectionOnClickListener() {

        @Override
        public void doClickAction(View v) {
            if (operationInProgress) {
                return;
            }

            if (!validateAreaSelected()) {
                return;
            }

            startChangeLocation();

        }
    };

    /**
     * Reloads and redraws only when the broadcast carries a "flag" extra; other matching
     * broadcasts are ignored.
     */
    private final BroadcastReceiver settingsUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.hasExtra("flag")) {
                state = Datasource.getPushAlertSettingsState(getApplicationContext());
                updateView();
            }
        }

    };

    /**
     * Set equality ignores both order and duplicates. For example, [A, A, B] and [B, A] compare
     * equal.
     */
    private static boolean containsSameElementsInAnyOrder(final List<PushCategory> list1,
                                                          final List<PushCategory> list2) {
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }

    /**
     * Without a connection it shows a toast and redraws. Otherwise it starts AddPushAreaActivity
     * from the host activity with SELECT_AREA_REQUEST_CODE, which onActivityResult checks.
     */
    private void startChangeLocation() {
        if (!Utils.haveConnection(this)) {
            Toast.makeText(this, R.string.msg_no_wifi, Toast.LENGTH_SHORT).show();
            updateView();
            return;
        }

        Utils.getHostActivity(this)
                .startActivityForResult(new Intent(getApplicationContext(), AddPushAreaActivity.class), SELECT_AREA_REQUEST_CODE);
    }

    /**
     * Read by the tasks' onPostExecute to skip UI work once the activity has been torn down.
     */
    private boolean destroyed;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unregisterReceiver(gcmBroadcastReceiver, this);
        destroyed = true;
    }

    /**
     * The back key is consumed and routed through goBack, so being inside a ScreenGroup is handled
     * the same way as Cancel.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports this screen's own flag rather than the framework's state.
     */
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Registered by TurnOnPushTask before registration starts. TurnOnPushTask's onPostExecute
     * handles only failures, so a successful request ends through the RegisterPushTask built here.
     * That task clears the busy state and calls the pending callback.
     */
    private final BroadcastReceiver gcmBroadcastReceiver = new InternalGCMRegistrationReceiver() {

        @Override
        protected RegisterPushTask createRegisterPushTask(final PushAlertSettingsStateV2 updatedState,
                                                          final String registrationId, final Intent intent) {
            // The registration id is written into the live state before that state is handed to
            // the task.
            state.setRegistrationId(registrationId);
            return new RegisterPushTask(state, null, PushAlertSettings.this, false, null) {

                @Override
                protected void onFailedRegistration(PushAlertSettingsStateResult result) {
                    // Order matters. The callback's rollback runs first, then the controls are
                    // re-enabled, then the base handling, and finally the state is reloaded from
                    // storage and redrawn.
                    if (operationCallback != null) {
                        operationCallback.operationFailed();
                    }

                    operationStopped();

                    super.onFailedRegistration(result);
                    state = Datasource.getPushAlertSettingsState(getApplicationContext());
                    updateView();
                }

                @Override
                protected void onSuccessRegistration(PushAlertSettingsStateResult result) {
                    // Re-enables the controls before the callback, then adopts the state returned
                    // by the registration and redraws.
                    operationStopped();

                    if (operationCallback != null) {
                        operationCallback.operationSuccessful();
                    }

                    state = result.state;
                    updateView();
                }
            };
        }
    };

    /**
     * Handles the area picker's result in two forms. With an endpoint list, only the first
     * endpoint is used. With only an address, the address is added to the single jurisdiction in
     * the reloaded state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_AREA_REQUEST_CODE) {
            if (resultCode != RESULT_OK || data == null) {
                return;
            }

            LoadJurisdictionsResult jurisdictionsResult = (LoadJurisdictionsResult) data.getSerializableExtra("result");

            if (jurisdictionsResult == null) {
                return;
            }

            if (jurisdictionsResult.getApiEndPointList() != null) {
                ApiEndPoint endPoint = jurisdictionsResult.getApiEndPointList().get(0);

                if (endPoint == null) {
                    return;
                }

                JurisdictionWithLocations jur = state.findEndPoint(endPoint.getJurisdiction());

                // A new jurisdiction becomes an entry with the one address. For a known one, the
                // address is appended and pushEnabled is cleared, because addNewJurisdictions only
                // re-subscribes entries that are missing or disabled.
                if (jur == null) {
                    jur = new JurisdictionWithLocations(endPoint, Collections.singletonList(jurisdictionsResult.getAppAddress()));
                    addNewJurisdictions(Collections.singletonList(jur));
                } else {
                    jur.addAddress(jurisdictionsResult.getAppAddress());
                    jur.getApiEndPoint().setPushEnabled(false);
                    addNewJurisdictions(Collections.singletonList(jur));
                }
            } else {
                AppAddress address = jurisdictionsResult.getAppAddress();

                if (address == null) {
                    return;
                }

                // Reloads the saved state and adds the address to state.jurisdiction(), clearing
                // pushEnabled for the same reason as above; the result is ignored when there is no
                // jurisdiction.
                state = Datasource.getPushAlertSettingsState(this);
                JurisdictionWithLocations jwl = state.jurisdiction();

                if (jwl == null) {
                    return;
                }

                jwl.getApiEndPoint().setPushEnabled(false);
                jwl.addAddress(address);
                addNewJurisdictions(Collections.singletonList(jwl));
            }
        }
    }

    /**
     * Runs on TurnOnPushTask's background thread. It unregisters first so the receiver is never
     * registered twice; the exception thrown when it was not registered is ignored. The filter
     * matches the registration action plus this package's name as category.
     */
    private void registerGcmReceiver() {
        try {
            unregisterReceiver(gcmBroadcastReceiver);
        } catch (final Exception ignore) {
        }
        final IntentFilter registrationFilter = new IntentFilter("com.shake.gcm_registration");
        registrationFilter.addCategory(getPackageName());
        RegisterReceiverUtil.registerNotExportedReceiver(gcmBroadcastReceiver, registrationFilter, this);
    }

    /**
     * Set for the whole span of a request. The agency, delete, category and area handlers return
     * early while it is true.
     */
    private boolean operationInProgress;

    /**
     * Requires `controls` to be populated by an earlier syncAreaViews. It disables those controls
     * and the delete button and shows the spinner.
     */
    private void operationStarted() {
        pushProgress.setVisibility(View.VISIBLE);
        operationInProgress = true;

        for (View view : controls) {
            view.setEnabled(false);
        }

        deleteButton.setEnabled(false);
    }

    /**
     * Undoes operationStarted: the spinner is hidden and the same controls are re-enabled.
     */
    private void operationStopped() {
        pushProgress.setVisibility(View.INVISIBLE);
        operationInProgress = false;

        for (View view : controls) {
            view.setEnabled(true);
        }

        deleteButton.setEnabled(true);
    }

    /**
     * Pairs with the registration in onResume, so broadcasts are only handled while the screen is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(settingsUpdated);
    }

    /**
     * A standalone activity finishes. Inside a ScreenGroup it asks the group to destroy it, and
     * falls back to goToMainScreen(null) when destroyActivity returns false.
     */
    public void goBack() {
        ScreenGroup parentActivity = this.getParentActivity();
        if (parentActivity == null) {
            this.finish();
        } else {
            if (!parentActivity.destroyActivity()) {
                parentActivity.goToMainScreen(null);
            }
        }
    }

    /**
     * Passed by each action to refreshJurisdictionSubscription and called from the completion
     * paths of TurnOnPushTask, TurnOffPushTask or the receiver's RegisterPushTask.
     */
    private interface OperationCallback {
        void operationSuccessful();

        void operationFailed();
    }

    /**
     * Inner, non-static task that reads the activity's current `state` field when it runs in the
     * background.
     */
    private class TurnOnPushTask extends AsyncTask<Void, Void, TurnOnPushResult> {
        private OperationCallback operationCallback;

        private TurnOnPushTask(final OperationCallback operationCallback) {
            super();
            this.operationCallback = operationCallback;
        }

        @Override
        protected TurnOnPushResult doInBackground(Void... params) {
            boolean networkConnected = HttpUtil.isNetworkConnected(PushAlertSettings.this.getApplicationContext());
            if (!networkConnected) {
                return new TurnOnPushResult(new NoNetworkConnectionException());
            }

            // The receiver must be registered before registerForPush, so the registration
            // broadcast it triggers is caught.
            registerGcmReceiver();

            // The returned state is only wrapped here. On success onPostExecute does nothing more,
            // and completion arrives through gcmBroadcastReceiver.
            PushAlertSettingsStateV2 resultState = GCMIntegrationUtility.registerForPush(state.getSubscribedLocations(), state.getCategories(),
                    getApplicationContext(), null);
            return new TurnOnPushResult(resultState);

        }

        @Override
        protected void onPostExecute(final TurnOnPushResult turnOnPushResult) {
            // Skips all UI work once the activity is finishing or destroyed.
            if (isFinishing() || destroyed) {
                return;
            }
            // On failure a toast is shown only for the no-network case, the controls are
            // re-enabled and the callback is told. On success the controls stay disabled until
            // RegisterPushTask calls operationStopped.
            if (!turnOnPushResult.isSuccess()) {
                if (turnOnPushResult.getException() != null
                        && turnOnPushResult.getException() instanceof NoNetworkConnectionException) {
                    Utils.showShortToast(getApplicationContext(), R.string.error_failed_to_load_data);
                }
                operationStopped();
                if (operationCallback != null) {
                    operationCallback.operationFailed();
                }
            }
        }
    }

    /**
     * Carries either the registered state or the exception that stopped the task.
     */
    private static class TurnOnPushResult extends TaskResult<PushAlertSettingsStateV2> {
        private TurnOnPushResult(final PushAlertSettingsStateV2 pushAlertSettingsState) {
            super(pushAlertSettingsState);
        }

        private TurnOnPushResult(final Throwable e) {
            super(e);
        }
    }

    /**
     * Static task that keeps an explicit reference to the activity, reaching its views, state and
     * destroyed flag through that reference.
     */
    private static class TurnOffPushTask extends AsyncTask<Void, Void, Boolean> {

        private PushAlertSettings activity;

        private OperationCallback operationCallback;

        private TurnOffPushTask(final PushAlertSettings activity, final OperationCallback operationCallback) {
            super();
            this.activity = activity;
            this.operationCallback = operationCallback;
        }

        /**
         * Returns false when offline or when unregistering throws, and true otherwise, including
         * when no registration id was stored.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean isOnline = HttpUtil.isNetworkConnected(activity);
            if (!isOnline) {
                return false;
            }
            try {
                unregisterFromPush();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * A blank stored registration id returns normally, which the task counts as success.
         */
        private void unregisterFromPush() {
            Context applicationContext = activity.getApplicationContext();
            String existingRegistrationId = Datasource.getPushRegistrationId(applicationContext);

            if (Utils.isBlank(existingRegistrationId)) {
                // not registered really, we could stop
                return;
            }

            // trying to unregister on the server
            try {
                // Uses the saved state, not the activity's field, because the caller saved it just
                // before starting this task.
                PushAlertSettingsStateV2 state = Datasource.getPushAlertSettingsState(applicationContext);
                GCMIntegrationUtility.unregister(state, applicationContext);
            } catch (Exception e) {
                Logger.e(e, "Failed to unregister device id on server");
                // Rethrown so that doInBackground catches it and returns false.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (activity.isFinishing() || activity.destroyed) {
                return;
            }
            activity.operationStopped();
            // A null result counts as success; only false is a failure. A failed unregister on the
            // server is logged inside unregisterFromPush and returns false here.
            if (result != null && !result) {
                Utils.showShortToast(activity, R.string.error_failed_to_load_data);
                if (operationCallback != null) {
                    operationCallback.operationFailed();
                }
            } else {
                // Reloads the saved state before the success callback, so
                // reportPushUpdateOrDisable reads current values.
                activity.state = Datasource.getPushAlertSettingsState(activity);
                if (operationCallback != null) {
                    operationCallback.operationSuccessful();
                }
            }
            activity.updateView();
        }

    }

    /**
     * ImageViews are tinted with the text colour, then their image is swapped for the resource id
     * stored in a view tag. The white-background-with-black-text case uses one tag and every other
     * case uses the other; a missing tag leaves the image unchanged. TextViews take the text
     * colour, except that white text on a white background becomes black.
     */
    private static void applyTextColor(View v, int selectedTextColor, int backgroundColor) {
        if (v == null) {
            return;
        }

        if (v instanceof ImageView) {
            setupImageColorFilters(selectedTextColor, (ImageView) v);

            if (backgroundColor == Color.WHITE && selectedTextColor == Color.BLACK) {
                // The tag holds a drawable resource id boxed as an Integer.
                Integer color = (Integer) v.getTag(R.id.USE_FOR_WHITE_BACKGROUND_AND_BLACK_TEXT);
                if (color != null) {
                    ImageView iv = (ImageView) v;
                    iv.setImageResource(color);
                }
            } else {
                Integer color = (Integer) v.getTag(R.id.USE_FOR_NORMAL_CASE);
                if (color != null) {
                    ImageView iv = (ImageView) v;
                    iv.setImageResource(color);
                }
            }

        } else if (v instanceof TextView) {
            if (backgroundColor == Color.WHITE && selectedTextColor == Color.WHITE) {
                ((TextView) v).setTextColor(Color.BLACK);
            } else {
                ((TextView) v).setTextColor(selectedTextColor);
            }
        }
    }

    /**
     * SRC_ATOP paints the colour only over the image's non-transparent pixels, so the icon's shape
     * is kept. A null view is skipped.
     */
    private static void setupImageColorFilters(int color, ImageView imageView) {
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returns the activity itself; the category failure handler uses it for its toast.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
