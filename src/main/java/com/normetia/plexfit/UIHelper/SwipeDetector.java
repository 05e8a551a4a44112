/*
 * Registers itself as the touch listener of the given view, keeps where a touch went down and, on
 * release, measures the horizontal and vertical travel. Only a mostly horizontal move past the
 * threshold reaches the listener.
 */
package com.normetia.plexfit.UIHelper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches a view's touches and reports a horizontal swipe to its listener.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum SwipeDirection {
        RIGHT_TO_LEFT, LEFT_TO_RIGHT
    }

    public interface SwipeDirectionListener {
        void onSwipe(View v, SwipeDirection direction);
    }

    /**
     * A swipe must travel more than this many pixels across, and further across than down.
     */
    private static final int minDistance = 100;
    private float downX, downY;
    private SwipeDirectionListener swipeDirectionListener;

    public SwipeDetector(View view) {
        view.setOnTouchListener(this);
    }

    public void setSwipeDirectionListener(SwipeDirectionListener listener) {
        swipeDirectionListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Consuming DOWN is what makes the view deliver the rest of the gesture up to UP.
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // For example, down at x=300 and up at x=150 with 40 px of vertical travel: |−150|
                // beats both 100 and 40, and the negative sign gives RIGHT_TO_LEFT.
                if (Math.abs(deltaX) > minDistance && Math.abs(deltaX) > Math.abs(deltaY)
                        && swipeDirectionListener != null) {
                    swipeDirectionListener.onSwipe(v, deltaX < 0 ? SwipeDirection.RIGHT_TO_LEFT
                            : SwipeDirection.LEFT_TO_RIGHT);
                    return true;
                }
                // Short or mostly vertical moves, or a missing listener, leave the event
                // unconsumed.
                return false;
        }
        // MOVE and every other action pass through unconsumed.
        return false;
    }
}
