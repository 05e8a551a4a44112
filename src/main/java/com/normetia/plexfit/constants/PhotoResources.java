package com.normetia.plexfit.constants;

import com.normetia.plexfit.R;

/**
 * Progress levels for the summary and sleep bars, and the greeting photos.
 */
public class PhotoResources {
    /**
     * Lower bound of each level as a ratio of the goal, ascending from 0; LayoutHelper picks the
     * last level whose bound the ratio has reached.
     */
    public static final double[] levelThresholds = {0, 0.25, 0.5, 0.75};

    /**
     * One color a level, low to high.
     */
    public static final int[] levelColorIds = {
            R.color.level_low,
            R.color.level_fair,
            R.color.level_good,
            R.color.level_high
    };

    /**
     * Indexed as SummaryCard picks them: night, afternoon, evening, morning.
     */
    public static final int[] photoResIds = {
            R.drawable.photo_night,
            R.drawable.photo_afternoon,
            R.drawable.photo_evening,
            R.drawable.photo_morning
    };

    public static final String[] photoCredits = {
            "Night sky",
            "Afternoon sun",
            "Evening dusk",
            "Morning light"
    };
}
