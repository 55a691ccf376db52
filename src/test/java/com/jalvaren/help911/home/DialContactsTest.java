/*
 * Checks the Home tab's dial-contacts screen end to end: calling and texting one contact, sending
 * a group text, and editing the quick words. setUp prepares a phone with two stored contacts,
 * starts MainActivity and taps the dial-contacts button, so each test begins on that list. Each
 * screen opens inside the Home tab's HomeScreenGroup, so top() reads the group's current activity.
 * Outgoing calls and texts are read back from the application's queue of started activities, in
 * the order the clicks queued them.
 */
package com.jalvaren.help911.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jalvaren.help911.activity.DialHomeActivity;
import com.jalvaren.help911.activity.GroupHomeActivity;
import com.jalvaren.help911.activity.GroupWordsEditorActivity;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** From the Home tab's dial-contacts button, call, text and group-text the contacts. */
@RunWith(RobolectricTestRunner.class)
public class DialContactsTest {
    /**
     * Built fresh in setUp for each test; every helper reaches the open screen through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // HomeHost.phone() runs first so permissions and the dialer and SMS handlers are in place
        // before the activity starts. The main looper is idled after the click so the pushed
        // dial-contacts screen exists before a test reads it.
        HomeHost.phone();
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"),
                HomeHost.contact("Cy Lee", "2025550199"));
        main = HomeHost.start().get();
        HomeHost.home(main).findViewById(R.id.dial_contacts_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Activity top() {
        // The tab host's current activity is the Home group, and the group's current activity is
        // whatever screen is on top of the tab.
        return ((HomeScreenGroup) main.getCurrentActivity()).getCurrentActivity();
    }

    private ListView contactList() {
        return (ListView) top().findViewById(R.id.list);
    }

    @Test
    public void dialContactsListsEachContactAndAGroupRow() {
        assertTrue(top() instanceof DialHomeActivity);
        // info header, title, two contacts, "All contacts"
        assertEquals(5, contactList().getAdapter().getCount());
    }

    @Test
    public void callAndTextOneContact() {
        ListView list = contactList();
        // Rows are 0 info header, 1 title, 2 and 3 the contacts in stored order, 4 the group row,
        // so row 3 is the second contact. getView with a null convertView builds a new row with
        // its listeners attached. The call goes through a chooser that wraps it in EXTRA_INTENT;
        // the number gets the +1 country code, and the plus is URL-encoded as %2B in the tel URI.
        list.getAdapter().getView(3, null, list).findViewById(R.id.call_button).performClick();
        Intent chooser = shadowOf(HomeHost.app()).getNextStartedActivity();
        assertEquals("tel:%2B12025550199", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        // Row 2 is the first contact. Unlike the tel URI, the smsto URI keeps the plus unencoded.
        list.getAdapter().getView(2, null, list).findViewById(R.id.sms_button).performClick();
        chooser = shadowOf(HomeHost.app()).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+12025550188", sms.getData().toString());
    }

    @Test
    public void groupSmsSendsTheChosenQuickWordsToAllContacts() {
        ListView list = contactList();
        // The group row's SMS button opens the quick-words grid in the same tab group.
        list.getAdapter().getView(4, null, list).findViewById(R.id.sms_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof GroupHomeActivity);
        GridView grid = (GridView) top().findViewById(R.id.gridview);
        // The expected body is built from the same stored list the grid shows, so the test does
        // not depend on the default words.
        List<String> words = Datasource.getGroupMessageWords(main);
        // Tapping position 1 before 0 checks that the body keeps tap order, not grid order: name,
        // colon, then word 1 and word 0 joined by a space.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);

        top().findViewById(R.id.btn_next).performClick();
        Intent sms = shadowOf(HomeHost.app()).getNextStartedActivity();
        // Both contacts' numbers go in one smsto URI, joined by a semicolon.
        assertEquals("smsto:+12025550188;+12025550199", sms.getData().toString());
        assertEquals("Ann Lee: " + words.get(1) + " " + words.get(0), sms.getStringExtra("sms_body"));
    }

    @Test
    public void quickWordsEditorAddsAndRemovesWords() {
        ListView list = contactList();
        list.getAdapter().getView(4, null, list).findViewById(R.id.sms_button).performClick();
        top().findViewById(R.id.btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof GroupWordsEditorActivity);

        ((EditText) top().findViewById(R.id.edit_word)).setText("Flooding");
        // The add button stores the word at once, so Datasource sees it without leaving the
        // editor.
        top().findViewById(R.id.add_button).performClick();
        assertTrue(Datasource.getGroupMessageWords(main).contains("Flooding"));

        ListView words = (ListView) top().findViewById(R.id.list);
        // The word's index in the stored list is used as the row position, so this relies on the
        // editor listing words in stored order; tapping the row removes the word.
        int at = Datasource.getGroupMessageWords(main).indexOf("Flooding");
        words.getAdapter().getView(at, null, words).performClick();
        assertFalse(Datasource.getGroupMessageWords(main).contains("Flooding"));
    }
}
