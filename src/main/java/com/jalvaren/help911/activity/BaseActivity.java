/*
 * Base for activities that may run inside a parent activity, either a ScreenGroup nested in
 * MainActivity or MainActivity itself. Navigation home and the back key go through that parent
 * when one exists and through this activity otherwise.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.Tab;

public class BaseActivity extends FragmentActivity {
    /**
     * Switches to the Home tab when a hosting MainActivity is found; otherwise starts MainActivity
     * and closes this screen.
     */
    public void goToMainScreen() {
        MainActivity mainActivity = findMainActivity();
        if (mainActivity != null) {
            mainActivity.setCurrentTab(Tab.Home);
        } else {
            Intent intent = new Intent(getParent() != null ? getParent() : this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private MainActivity findMainActivity() {
        Activity parent = getParent();
        if (parent == null) {
            return null;
        } else if (parent instanceof ScreenGroup) {
            // A ScreenGroup's own parent is cast to MainActivity, so that nesting must hold.
            return (MainActivity) parent.getParent();
        } else if (parent instanceof MainActivity) {
            return (MainActivity) parent;
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public ScreenGroup getParentActivity() {
        // Returns null without a parent; any other parent type fails the cast.
        return (ScreenGroup) getParent();
    }

    public Activity resolveActivity() {
        return getParent() != null ? getParent() : this;
    }

    protected void setHeaderTitle(int headerId) {
        TextView title = (TextView) findViewById(R.id.title);
        // The layout's title view is optional, while the window title is always set.
        if (title != null) {
            title.setText(headerId);
        }
        setTitle(headerId);
    }
}
