/*
 * Pages through TutorialScreen layouts inside a content container, using back and next buttons.
 * The start screen comes from saved state or the INITIAL_SCREEN_BK extra, and falls back to
 * Texting911 when the name is missing or unknown. In app-initialization mode, the last Next marks
 * the tutorial as shown and opens contact settings or the agreements screen, depending on whether
 * terms were accepted. Outside that mode the tutorial is view-only, and its back button closes it.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;

import java.io.Serializable;

/**
 * Explains how to use the app.
 */
public class TutorialActivity extends Activity {
    /**
     * These keys are shared by the saved state and the intent extras.
     */
    public static final String TUTORIAL_SCREEN_BK = "tutorial.screen";
    public static final String TUORIAL_APP_INIT = "tutorial.app_init";
    public static final String INITIAL_SCREEN_BK = "initial.screen";

    private ViewGroup contentContainer;
    private TextView next;
    private TextView previous;
    private TutorialScreen screen;
    private boolean appInitializationMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        ((TextView)findViewById(R.id.title)).setText(R.string.tutorial_title);
        contentContainer = (ViewGroup) findViewById(R.id.content_container);
        next = (TextView)findViewById(R.id.btn_next);
        next.setVisibility(View.VISIBLE);
        previous = (TextView)findViewById(R.id.btn_back);
        if(savedInstanceState != null) {
            // onSaveInstanceState always writes the screen name, so the key is present here.
            screen = TutorialScreen.valueOf(savedInstanceState.getString(TUTORIAL_SCREEN_BK, null));
            appInitializationMode = savedInstanceState.getBoolean(TUORIAL_APP_INIT, true);
        } else {
            String name = null;
            if(getIntent().hasExtra(INITIAL_SCREEN_BK)) {
                name = getIntent().getStringExtra(INITIAL_SCREEN_BK);
            }
            if(name == null) {
                name = TutorialScreen.Texting911.name();
            }

            // An unknown name makes valueOf throw IllegalArgumentException, and the catch falls
            // back to Texting911.
            try {
                screen = TutorialScreen.valueOf(name);
            } catch (Exception e) {
                screen = TutorialScreen.Texting911;
            }
            // Without the extra, the activity defaults to app-initialization mode.
            appInitializationMode = getIntent().getBooleanExtra(TUORIAL_APP_INIT, true);
        }
        initListeners();
        openScreen(screen);
    }

    private void initListeners() {
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(screen.hasPrevious()) {
                    openScreen(screen.previous());
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextScreen();
            }
        });
    }

    private void openNextScreen() {
        if(screen.hasNext()) {
            openScreen(screen.next());
        } else {
            // Outside app-initialization mode, finishing the last page just closes the tutorial.
            if (!appInitializationMode) {
                finish();
            } else {
                completeTutorial();
            }
        }
    }

    private void completeTutorial() {
        // The shown flag is stored before leaving. Contact settings is opened with
        // bk_first_time_screen set to true.
        Datasource.updateTutorialScreenShown(this, true);
        if (Datasource.areTermsAccepted(this)) {
            emailSettingsScreen();
        } else {
            launchAcceptAgreementsScreen();
        }
    }

    private void launchAcceptAgreementsScreen() {
        startActivity(new Intent(this, AcceptAgreementsActivity.class));
        finish();
    }

    private void emailSettingsScreen() {
        Intent intent = new Intent(this, ContactSettingsActivity.class);
        intent.putExtra("bk_first_time_screen", true);
        startActivity(intent);
        finish();
    }

    private void openScreen(TutorialScreen screen) {
        this.screen = screen;
        // The old page is removed before the new layout is inflated and attached to the container.
        contentContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(screen.getLayoutId(), contentContainer, true);
        previous.setVisibility(screen.hasPrevious() ? View.VISIBLE : View.GONE);
        if(appInitializationMode) {
            if(screen.hasNext()) {
                next.setText(R.string.btn_next);
            } else {
                next.setText(R.string.finish);
            }
        } else {
            // Next is hidden, with INVISIBLE keeping its space. btn_back, the same view as
            // previous, is forced visible, and its listener is replaced with finish, which
            // overrides the previous-page listener from initListeners.
            next.setVisibility(View.INVISIBLE);
            View btn = (View)findViewById(R.id.btn_back);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(screen.getTitle());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(TUTORIAL_SCREEN_BK, screen.name());
        outState.putBoolean(TUORIAL_APP_INIT, appInitializationMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Constant order sets the page order. With Texting911 as the only constant, both hasNext and
     * hasPrevious are false.
     */
    public enum TutorialScreen implements Serializable {
        Texting911(R.layout.tutorial_step4_texting911, R.string.tutorial_step4_title);

        private final int layoutId;
        private final int title;

        TutorialScreen(int layoutId, int title) {
            this.layoutId = layoutId;
            this.title = title;
        }

        public int getIndex() {
            return ordinal();
        }

        public boolean hasNext() {
            // For example, with three constants the index at position 2 gives 2 < 2, which is
            // false, so the last screen has no next.
            return getIndex() < TutorialScreen.values().length - 1;
        }

        public boolean hasPrevious() {
            // Texting911 never has a previous screen, whatever its position.
            if(getIndex() == Texting911.ordinal()) {
                return false;
            }
            return getIndex() > 0;
        }

        public TutorialScreen previous() {
            // previous and next index the array directly, so callers check hasPrevious or hasNext
            // first to stay within bounds.
            return TutorialScreen.values()[getIndex() - 1];
        }

        public TutorialScreen next() {
            return TutorialScreen.values()[getIndex() + 1];
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getTitle() { return title; }
    }
}
