package com.normetia.plexfit.UIHelper;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.normetia.plexfit.constants.PhotoResources;

import java.util.List;

/**
 * Sizes bars and picks level colours from a value compared with its target. The constructor caches
 * the usable screen width, and setViewWidth clamps widths to it. Both ratio methods map
 * value/desiredValue to a colour level using the PhotoResources thresholds, and one of them also
 * scales a bar's width.
 */
public class LayoutHelper {
	private Context context;
	private int maxWidth;
	private int minWidth;
	private int marginDp;
	private float density;

	public LayoutHelper(Context context, int marginDp){
		this.context = context;
		this.marginDp = marginDp;
		updateDimensions();
	}

	/**
	 * Caches density and pixel limits; call it again when the display size changes, since later
	 * width math uses the cached values. For a 1080 px screen, marginDp 16 and density 3, the
	 * margin is 48 px and maxWidth is 1032; minWidth always comes out 0.
	 */
	public void updateDimensions(){
		density = context.getResources().getDisplayMetrics().density;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		maxWidth = (size.x- (int) (marginDp * density + 0.5f));
		minWidth = (int) (0 * density + 0.5f);
	}


	/**
	 * Clamps the width into [minWidth, maxWidth]; the view must already have layout params.
	 */
	public void setViewWidth(View view, int targetWidth){
		ViewGroup.LayoutParams progressParams = view.getLayoutParams();
		if (targetWidth > maxWidth){
			progressParams.width = maxWidth;
		} else if (targetWidth < minWidth){
			progressParams.width = minWidth;
		} else {
			progressParams.width = targetWidth;
		}
		view.setLayoutParams(progressParams);	

	}

	public void setBackgroundForRatio(View layout, List<View> secondaryLayouts, double value, double desiredValue){

		// With desiredValue 0 and a positive value the ratio is Infinity, which takes the top
		// level; 0/0 gives NaN, which fails every test and stays at level 0.
		double valueRatio = value/desiredValue;
		int numLevels = PhotoResources.levelThresholds.length;
		int level = 0;

		// Ratios of 1 or above, or at or above the last threshold, use the top level.
		if (valueRatio >= 1){
			level = numLevels-1;
		}
		else if (valueRatio >= PhotoResources.levelThresholds[numLevels-1]){
			level = numLevels-1;
		}
		else{
			// Picks the level whose threshold range holds the ratio. If the ratio is under
			// threshold[1] it gets level 0.
			for (int i = 1; i < numLevels; i++){
				// With thresholds {0, 0.5, 0.8}, a ratio of 0.6 passes i=1, stops at i=2 and gets
				// level 1.
				if (valueRatio < PhotoResources.levelThresholds[i]){
					if (i == 0){
						level = i;
					}
					else{
						level = i-1;
					}
					break;
				}
			}
		}

		// A ratio of 0.5 with maxWidth 1032 gives 516 px; ratios above 1 are clamped to maxWidth.
		setViewWidth(layout,(int) (valueRatio*maxWidth));

		// Only the secondary views are recoloured; the main layout changes width only.
		for (View view : secondaryLayouts){
			view.setBackgroundColor(context.getResources().getColor(PhotoResources.levelColorIds[level]));
		}

	}
	
	public void setTextColorForRatio(TextView view, double value, double desiredValue){

		// Uses the same level choice as setBackgroundForRatio, applied to the text colour.
		double valueRatio = value/desiredValue;
		int numLevels = PhotoResources.levelThresholds.length;
		int level = 0;

		if (valueRatio >= 1){
			level = numLevels-1;
		}
		else if (valueRatio >= PhotoResources.levelThresholds[numLevels-1]){
			level = numLevels-1;
		}
		else{
			for (int i = 1; i < numLevels; i++){
				if (valueRatio < PhotoResources.levelThresholds[i]){
					if (i == 0){
						level = i;
					}
					else{
						level = i-1;
					}
					break;
				}
			}
		}
		
		view.setTextColor(context.getResources().getColor(PhotoResources.levelColorIds[level]));

	}
}
