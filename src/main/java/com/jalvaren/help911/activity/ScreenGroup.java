/*
 * Hosts a stack of child activities inside one ActivityGroup and shows the top child's window as
 * its own content. onCreate must run first, because it creates the stack and pushes the root
 * screen from getAction with the launch extras. addScreen pushes and starts a child keyed by its
 * enum name. destroyActivity pops the top child, clears its manager record when no other stack
 * entry shares the name, and redisplays the new top. Back presses pop screens until one remains,
 * then either finish or switch the parent MainActivity to Home. Activity results go to the top
 * child when it is a DeliverResultActivity.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * General screen group functionality
 */
public abstract class ScreenGroup extends ActivityGroup {
    /**
     * Screens in display order, with the visible one on top. The same enum value may appear more
     * than once, and its entries then share one child id.
     */
    private Stack<AttachedActivity> screenStack;
    private LocalActivityManager activityManager;
    private AppAddress selectedAddress;
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
        initListeners();
        addScreen(getAction(), getIntent().getExtras());
    }

    private void initVariables() {
        activityManager = getLocalActivityManager();
        screenStack = new Stack<AttachedActivity>();
    }

    public void addScreen(AttachedActivity action) {
        addScreen(action, null);
    }

    /**
     * Adds another screen to the history stack
     * @param action
     * @param bundle
     */
    public void addScreen(AttachedActivity action, Bundle bundle) {
        String id = action.name();
        Intent intent = new Intent(this, action.getActivityClass());
        // The screen is pushed before starting, so a failed start can pop it again. The stack then
        // matches the still-visible previous window.
        screenStack.push(action);
        if(bundle != null) {
            intent.putExtras(bundle);
        }

        try {
            startActivity(id, intent);
        } catch (Exception e) {
            Logger.e(e, "Failed to start activity");
            screenStack.pop();
        }
    }

    private void startActivity(String id, Intent intent) throws Exception {
        // The call returns the child's window. When it returns null, the record for that id is
        // destroyed and the start is retried once. A second null makes getDecorView throw, and
        // every caller catches and logs that.
        Window window = activityManager.startActivity(id, intent);

        if (window == null) {
            activityManager.destroyActivity(id, true);
            window =  activityManager.startActivity(id, intent);
        }
        setContentView(window.getDecorView());
    }

    protected abstract boolean shouldCloseAppOnBack();

    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            return;
        }
        // The root screen is never popped. From it, back either finishes the group or returns to
        // the Home tab.
        if (screenStack.size() == 1) {
            if (shouldCloseAppOnBack()) {
                finish();
            } else {
                Bundle bundle = new Bundle();
                goToMainScreen(bundle);
            }
        } else {
            destroyActivity();
        }
    }

    protected int getScreenStackSize() {
        return screenStack.size();
    }

    public void destroyActivitiesToFirst() {
        // Each call pops one screen until destroyActivity returns false. For example, a stack of
        // four screens takes three pops and leaves only the root.
        while (destroyActivity()) {
            // no-op
        }
    }

    /**
     * Destroys top activity
     * @return true if a screen was removed from the stack
     */
    public boolean destroyActivity() {
        // Example: with stack [A, B, C], C is popped, and since C no longer appears it is
        // destroyed. B is then restarted with its stored intent to become the visible window.
        if (screenStack.size() > 1) {
            AttachedActivity screen = screenStack.pop();
            String id = screen.name();
            // The popped screen is destroyed, unless the stack still holds its shared id, before the
            // new top is shown again.
            if (!screenStack.contains(screen)) {
                hintDestroyActivity(id);
            }
            String topId = screenStack.peek().name();
            Activity activity = activityManager.getActivity(topId);
            // When the manager has no activity under the top id, nothing is redisplayed, but the
            // pop still counts and true is returned.
            if (activity != null) {
                Intent intent = activity.getIntent();
                try {
                    startActivity(topId, intent);
                } catch (Exception e) {
                    Logger.e(e, "Failed to start activity");
                }
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void hintDestroyActivity(String id) {
        // After the normal destroy, reflection removes the id from the manager's private
        // mActivities map and mActivityArray list, so the manager keeps no record under that id.
        // Any reflection failure is caught and printed, and the destroy itself has already
        // happened.
        activityManager.destroyActivity(id, false);
        try {
            Field f = LocalActivityManager.class.getDeclaredField("mActivities");
            if (f != null) {
                f.setAccessible(true);
                Map map = (Map) f.get(activityManager);
                if (map != null) {
                    map.remove(id);
                }
                f = LocalActivityManager.class.getDeclaredField("mActivityArray");
                if (f != null) {
                    f.setAccessible(true);
                    ArrayList list = (ArrayList) f.get(activityManager);
                    if (list != null) {
                        Iterator iter = list.iterator();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                Object record = iter.next();
                                // Records are matched on their private "id" field, and only the
                                // first match is removed.
                                f = record.getClass().getDeclaredField("id");
                                if (f != null) {
                                    f.setAccessible(true);
                                    String mId = (String) f.get(record);
                                    if (id.equals(mId)) {
                                        list.remove(record);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListeners() {

    }

    public void setSelectedAddress(AppAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public AppAddress getSelectedAddress() {
        return selectedAddress;
    }

    public void goToMainScreen(Bundle bundle) {
        MainActivity mainscreen = getMainActivity();
        // getParent may be null, in which case the tab is not changed.
        if(mainscreen != null) {
            mainscreen.setCurrentTab(Tab.Home);
        }
    }

    public MainActivity getMainActivity() {
        // The cast throws ClassCastException when the parent is some other Activity type.
        return ((MainActivity)getParent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isDestroyed reports this flag, which is set only after super.onDestroy completes.
        this.destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Proxies onActivityResult method call to the top screen if it accepts results
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes only to the top child and only when it implements DeliverResultActivity.
        // Otherwise it is dropped after the default handling.
        if (!screenStack.isEmpty()) {
            String topActivityId = screenStack.peek().name();
            if (topActivityId != null) {
                Activity topActivity = activityManager.getActivity(topActivityId);
                if (topActivity != null) {
                    if (topActivity instanceof DeliverResultActivity) {
                        ((DeliverResultActivity) topActivity).onActivityResult(requestCode, resultCode, data);
                    }
                }
            }

        }
    }

    public abstract AttachedActivity getAction();

}
