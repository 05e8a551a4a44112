/*
 * Provides the FAQ entries as a static list, filled once when the class loads, that FAQActivity
 * hands straight to FAQAdapter.
 */
package com.normetia.plexfit.FAQ;

import java.util.ArrayList;
import java.util.List;

public class FaqData {
    /**
     * The double braces create an anonymous ArrayList subclass whose initializer adds the entries.
     * The order of the adds is the order in which rows are shown. The field is public, static and
     * not final, so any code can replace it or change its contents.
     */
    public static List<FAQItem> items = new ArrayList<FAQItem>() {{
        // The answer points to the calibration option in the watch menu.
        this.add(new FAQItem("How do I calibrate ?", "Hit Select on your Pebble, scroll down and you will see a calibration option. Follow the instruction to complete the calibration."));
        // If recalibrating does not help, the answer suggests changing the sensitivity and the
        // step threshold settings.
        this.add(new FAQItem("My Pebble is still very sensitive after calibrating or I have ghost steps", "If you still have sensitivity issue after calibration, try recalibrating but place your Pebble in different orientations when calibration. Go with the orientation that gives you the highest calibration offset value. If it does not help, try reducing sensitivity or increasing step threshold."));
        // The answer explains that steps are counted twice while Fit's own activity detection is
        // on, because this app also writes step points into Fit.
        this.add(new FAQItem("Why do my steps in PlexFit do not match what is in Google Fit", "Go to Google Fit Settings and turn off Activity Detection. Google Fit by itself is also a pedometer so your steps will be counted twice when that setting is on. If you need to use Google Fit to track other activities and don't mind that the numberin Google Fit not matching what's in PlexFit, please go ahead and turn it on."));
        // The answer points to the "Background Mode" setting, so that the app stops appearing on
        // the watch.
        this.add(new FAQItem("Why does PlexFit keep launching itself on my Pebble? I want to use other watch faces.", "Pebble doesn't allow background worker to reliably sync with the phone so PlexFit has to come foreground regularly to sync. If you don't want to use PlexFit as your watch face, go to Settings, select \"Background Mode\" and PlexFit will not be shown on your Pebble anymore."));
        // The answer says sleep data is not synced during sleep tracking mode and is normally
        // synced within an hour, unless a manual sync is forced.
        this.add(new FAQItem("How come my sleep data don't show up or how long does it take for my sleep data to show up ?", "First of all, check to make sure PlexFit is not in sleep tracking mode, if it is, sleep data will not be synced due to health reason. Normally once sleep tracking is finished, sleep data should be synced within 1 hour automatically. If you need to see sleep data faster, please force a manual sync."));
        // The answer repeats the sleep tracking mode rule and suggests reconnecting the watch.
        this.add(new FAQItem("Why is sync not working ?", "First, please check to make sure PlexFit is not sleep tracking mode, sync will not work when PlexFit in sleep tracking mode for health reason. If PlexFit is not in sleep tracking mode, try disconnect Pebble from phone then reconnect and try again. This is a known issue with the latest Pebble release."));
        // The answer describes holding Down to end sleep tracking and return to the pedometer.
        this.add(new FAQItem("My PlexFit is stuck in sleep tracking mode or keep switching to sleep tracking mode", "Please note that after you wake up, PlexFit will take some time before it can detect whether you are awake or not. If you want to terminate sleep tracker immediately, hold the Down button, it will terminate immediately and switch to pedometer."));
        // The answer lists the button shortcuts for the main screen and the sleep tracker screen.
        this.add(new FAQItem("What are the shortcuts ?", "In the main screen, hold Select to quickly access sleep tracker screen. In the sleep tracker screen, hold Up to manually start sleep tracking, hold Down to manually stop sleep tracking."));
        // The answer explains the three sleep-screen figures and which ones include the others.
        this.add(new FAQItem("What do the icons on the sleep tracking screen mean ?", "The 1st one is awake time, the 2nd one is total sleep time (please note that it does not include awake time), the 3rd one is deep sleep time (which is also included in the total sleep time)."));
        // The answer compares the two step algorithm settings and their sensitivity.
        this.add(new FAQItem("What is the best algorithm/sensitivity setting for me ?", "This totally depends on the user's preference and your walking style. Nobody walks the same way. It's best to experiment yourself and determine the best setting. Default algorithm is Rhythm but it's based on walking rhythm and many of you might not have the same rhythm the algorithm is based on. You can switch to Magnitude if Rhythm doesn't work for you. However, Magnitude is a lot more sensitive than Rhythm. You might need to lower sensitivity to make Magnitude work."));
        // The answer says external intents can start and stop tracking, and refers readers to an
        // outside list of the available intents.
        this.add(new FAQItem("Does PlexFit support Tasker ?", "Definitely, you can do some very cool stuffs like disable step tracking when driving (using connection to the car bluetooth system) as a trigger or start sleep tracking at the same time when you turn off your Hue bulbs, adjust room temperature, etc... The possibility is endless. You can check here for all the available intents: http://appblog.example/intents.html"));
    }};
}
