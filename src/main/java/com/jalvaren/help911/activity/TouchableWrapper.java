/*
 * A FrameLayout that tells its ChangeLocationActivity when a finger goes down and comes up, then
 * passes every event on unchanged. It also builds a GestureDetector whose scroll callback sets the
 * scrolling flag.
 */
package com.jalvaren.help911.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
    private boolean scrolling;
    private ChangeLocationActivity activity;
    private GestureDetector gestureDetector;

    public TouchableWrapper(ChangeLocationActivity activity) {
        super(activity);
        this.activity = activity;
        initGestureDetection();
    }

    public void initGestureDetection() {
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true from onDown keeps the detector tracking the rest of the gesture.
                return true;
            }
            @Override
            public boolean onScroll (MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrolling = true;
                return true;
            }
            @Override
            public boolean onDoubleTap (MotionEvent event) {
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.pointerDown();
                break;
            case MotionEvent.ACTION_UP:
                // pointerUp is reported only when the up event carries a single pointer.
                if(ev.getPointerCount() == 1) {
                    activity.pointerUp();
                }
                break;
        }

        // Events are always passed to the children, so touch handling inside the wrapper works as
        // usual.
        return super.dispatchTouchEvent(ev);
    }
}
