/*
 * Drives the Retrace tab through its screens under Robolectric. Two reference points are added by
 * tapping the add row, setting the map camera and naming the point in a dialog. The first point is
 * then removed through its row's remove button and a confirmation dialog. The assertions read the
 * list adapter's rows for the label, the coordinate line and the trailing info row, then the
 * stored list from Datasource, so both the screen and storage are checked. The helpers rely on the
 * group's current activity changing as screens start, so each step idles the main looper before
 * reading it.
 */
package com.jalvaren.help911.retrace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.retrace.ManageRetraceLocationsActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.more.Tabs;
import com.jalvaren.help911.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The Retrace tab's reference points. */
@RunWith(RobolectricTestRunner.class)
public class RetraceTabTest {
    /**
     * Robolectric's application for this test; both the Datasource reads and the LocationManager
     * lookup go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addTwoReferencePointsAndRemoveOne() throws Exception {
        // The backend and the map host are started before MainActivity opens the tabs.
        Backend.start();
        MapRendererHost.install();
        // GPS is enabled on the shadowed LocationManager before the Retrace tab opens.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScreenGroup group = Tabs.open(Tabs.startMain(), Tab.Retrace);

        add(group, "Car", 38.8895, -77.0353);
        add(group, "Hotel", 38.8977, -77.0365);
        // After both adds the group shows the retrace list again, and its rows follow the order in
        // which the points were added.
        ListView list = group.getCurrentActivity().findViewById(R.id.list_view);
        assertEquals("Car", label(list, 0));
        assertEquals("Hotel", label(list, 1));
        // The coordinate line is read from the row's tv_wifi_ssid view and uses five decimals, so
        // 38.8977 shows as 38.89770 and -77.0365 as -77.03650.
        assertEquals("38.89770, -77.03650", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_wifi_ssid)).getText().toString());
        // The info row says what the screen does with a point.
        assertEquals("Save a reference point, such as where you parked. Its name and coordinates stay listed here until you remove it.",
                ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getText().toString());

        // Removing row 0 raises a confirmation dialog, and its positive button confirms the
        // removal.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion finish before the database is read.
        ShadowLooper.idleMainLooper();
        // Only the second point remains; its latitude is compared with a 1e-6 tolerance because it
        // is a double.
        List<AppAddress> saved = Datasource.loadRetraceLocations(app);
        assertEquals(1, saved.size());
        assertEquals("Hotel", saved.get(0).getName());
        assertEquals(38.8977, saved.get(0).getLattitude(), 1e-6);
    }

    /** The add row, then the map centred on the point, Save, the name, Done. */
    private void add(ScreenGroup group, String name, double lat, double lng) {
        // Each call starts from the retrace list, so the cast fails if the previous add left
        // another screen in front.
        ManageRetraceLocationsActivity retrace = (ManageRetraceLocationsActivity) group.getCurrentActivity();
        ListAdapter rows = ((ListView) retrace.findViewById(R.id.list_view)).getAdapter();
        // The add row is second to last, because the info row is last; getView with a null parent
        // builds the row only so it can be clicked.
        rows.getView(rows.getCount() - 2, null, null).performClick();
        ShadowLooper.idleMainLooper();
        ChangeLocationActivity map = (ChangeLocationActivity) group.getCurrentActivity();
        // The test sets the camera and then presses Save, and the saved coordinates match the
        // camera target, so the camera position chooses the point.
        MapRendererHost.map.camera = new CameraPosition(new LatLng(lat, lng), 16, 0, 0);
        map.findViewById(R.id.btn_save).performClick();
        // Saving opens a naming dialog with a text field, and its positive button stores the point
        // under that name.
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) naming.findViewById(R.id.editTextDialogUserInput)).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a fresh view for the row at that position and reads its tv_address text, which holds
     * the point's name.
     */
    private static String label(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_address)).getText().toString();
    }
}
