package com.normetia.plexfit.UIHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports horizontal swipes to a SwipeListener. onInterceptTouchEvent takes over
 * a gesture once it turns mostly horizontal, and the taken events go to a GestureDetector whose
 * fling handler compares the end point with the recorded down position.
 */
public class SwipeLinearLayout extends LinearLayout {
	
	public interface SwipeListener {
		public void onSwipeLeft();
		public void onSwipeRight();
	}
	
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new FlingListener());
	private int downX;
	private int downY;
	private SwipeListener swipeListener;

	public SwipeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// downX and downY change only on ACTION_DOWN and are shared with FlingListener.
		int action = ev.getAction();
	    if(action == MotionEvent.ACTION_DOWN) {
	        downX = (int) ev.getX();
	        downY = (int) ev.getY();
	        
	    }
		int scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	    int x = (int) ev.getX();
	    int y = (int) ev.getY();
	    int distanceX = Math.abs(x - downX);
	    int distanceY = Math.abs(y - downY);
	    // Takes only a move past the touch slop that runs more across than up or down, so taps and
	    // vertical scrolls stay with the children; with a slop of 24, a move of 40 px right and 10
	    // px down is taken.
	    if(action == MotionEvent.ACTION_MOVE && distanceX > scaledTouchSlop && distanceX > distanceY) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	public void setOnSwipeListener(SwipeListener swipeListener) {
	    this.swipeListener = swipeListener;
	}
	
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling( MotionEvent ev1, MotionEvent ev2,
	                            float velocityX, float velocityY) {
	    	// Measures from downX, not ev1, so ending 100 px left of the down point (300 to 200)
	    	// counts as a left swipe, and any nonzero horizontal speed passes; with no listener
	    	// set, it returns false.
	    	if (downX-ev2.getX() > 50 && Math.abs(velocityX) > 0) {
	    		if (swipeListener != null){
					swipeListener.onSwipeLeft();
					return true;
				}
			}
			else if (ev2.getX() - downX > 50 && Math.abs(velocityX) > 0){
				if (swipeListener != null){
					swipeListener.onSwipeRight();
					return true;
				}

			}
	    	return false;
			
	    }
	}
}
