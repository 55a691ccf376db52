/*
 * Launches the splash activity under Robolectric and checks its permission prompt. The test
 * collects the list adapter's items, then asserts their count and that each expected permission
 * text is among them. The next button must be visible while the grant-missing-permissions button
 * stays hidden.
 */
package com.jalvaren.help911.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvaren.help911.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void launchShowsThePromptListingTheDeclaredPermissions() {
        // setup() drives the activity through create, start and resume before get() returns it.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        ListAdapter adapter = ((ListView) splash.findViewById(R.id.list)).getAdapter();
        // The items are copied into a list so contains() can find each expected string whatever
        // order the adapter gives.
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        // Fine and coarse location share one text, so five entries stand for the six permissions.
        assertEquals(5, shown.size());
        for (int text : new int[]{R.string.perm_camera, R.string.perm_fine_location, R.string.perm_phonestate,
                R.string.perm_read_contacts, R.string.perm_notifications}) {
            assertTrue(shown.contains(splash.getString(text)));
        }
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.grant_missing_permissions_btn).getVisibility());
    }
}
