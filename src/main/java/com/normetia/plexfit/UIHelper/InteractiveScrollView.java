/*
 * Extends ScrollView to tell a listener, on every scroll change, whether the view now sits exactly
 * at the bottom of its content; until a listener is set, scrolling only passes through to
 * ScrollView.
 */
package com.normetia.plexfit.UIHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView{

	  public InteractiveScrollView(Context context) {
	    super(context);
	  }

	  public InteractiveScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }

	  public interface BottomReachedListener {
	    public void onBottomReached();
	    public void onScrolledAwayFromBottom();
	  }

	  BottomReachedListener bottomReachedListener;

	  public BottomReachedListener getOnBottomReachedListener() {
	    return bottomReachedListener;
	  }

	  @Override
	  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    View view = getChildAt(getChildCount()-1);
	    // Gap in pixels between the last child's bottom edge and the bottom of the visible window;
	    // a child bottom of 2000, a height of 800 and a scroll of 1200 give 0.
	    int diff = (view.getBottom()-(getHeight()+getScrollY()));

	    // Only an exact 0 counts as the bottom, and one of the two callbacks fires on every scroll
	    // change, so listeners get repeated calls.
	    if (diff == 0) {
	      if (bottomReachedListener!=null) {
	        bottomReachedListener.onBottomReached();
	      }
	    }
	    else if (bottomReachedListener!=null) {
	    	bottomReachedListener.onScrolledAwayFromBottom();
	    }
	    super.onScrollChanged(l, t, oldl, oldt);
	  }

	  public void setOnBottomReachedListener(BottomReachedListener listener) {
	    bottomReachedListener = listener;
	  }
	}
