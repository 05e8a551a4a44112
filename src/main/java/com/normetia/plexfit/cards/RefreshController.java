/*
 * Connects the pull-to-refresh gesture to a sync request sent through PebbleHelper on the shared
 * executor, and adds a timed check that retries once and then reports failure. It also builds the
 * floating actions menu with a button that opens Google Fit, a dimming overlay that follows the
 * menu's expand and collapse, and a slide-out and slide-in of the menu as the card list reaches or
 * leaves its bottom. Both setup methods look views up from the activity, so they must run after
 * its layout is set. The delayed checks act only while the layout still reports refreshing, so
 * stopping the spinner through getRefreshLayout before a delay ends cancels the pending retry or
 * failure toast.
 */
package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.UIHelper.InteractiveScrollView;
import com.normetia.plexfit.constants.AppConstants;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.getpebble.android.kit.PebbleKit;

import java.util.concurrent.ExecutorService;

public class RefreshController {

    private Activity activity;
    /**
     * Used for both timed checks: with a swipe at 0 ms, the first check runs at 4000 ms and, if a
     * retry is needed, the final check runs 4000 ms after that, at about 8000 ms.
     */
    private long retryDelayMs = 4000;
    /**
     * Set when the menu slides out at the bottom and cleared when it slides back in, so a repeated
     * scrolled-away callback does not replay the slide-in animation.
     */
    private boolean menuHidden;
    private ExecutorService executor;
    private PebbleHelper pebbleHelper;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler;
    private FloatingActionsMenu actionsMenu;
    private ImageView tutorialOverlay;
    private int menuWidth;

    public RefreshController(Activity activity, ExecutorService executorService, PebbleHelper pebbleHelper) {
        this.activity = activity;
        this.executor = executorService;
        this.pebbleHelper = pebbleHelper;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return this.refreshLayout;
    }

    public void setupRefresh() {
        refreshLayout = (SwipeRefreshLayout)this.activity.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.pink, R.color.green);

        // A Handler built with no Looper argument binds to the calling thread's looper, so the
        // delayed checks, and the Toast and setRefreshing calls inside them, run on the thread
        // that called setupRefresh.
        handler = new Handler();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sync request runs on the executor so the gesture callback returns at once,
                // while the delayed check below starts counting at the same moment.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        pebbleHelper.sendRefresh();
                    }
                });

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            // The tutorial overlay is hidden before the retry toast is shown.
                            activity.findViewById(R.id.overlay_tutorial).setVisibility(View.GONE);
                            Toast.makeText(activity, activity.getResources().getString(R.string.sync_retrying), Toast.LENGTH_SHORT).show();

                            // still refreshing: try the sync again
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Closes and then restarts the watch app, pausing 500 ms after
                                    // each step, before sending the refresh again, so the request
                                    // goes to a freshly started app. The sleeps run on the
                                    // executor thread, not the handler's thread. An interrupted
                                    // sleep is ignored and the sequence simply continues.
                                    PebbleKit.closeAppOnPebble(activity, AppConstants.appUuid);

                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                    }

                                    PebbleKit.startAppOnPebble(activity, AppConstants.appUuid);

                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {

                                    }

                                    pebbleHelper.sendRefresh();
                                }
                            });

                            // Scheduled at the same moment the retry is queued, so its 4000 ms
                            // wait includes the retry's own 1000 ms of sleeps and any time the
                            // task spends waiting in the executor's queue.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                        // After the second failed check the spinner is stopped
                                        // here, so a sync that never answers ends with a failure
                                        // toast and no spinner still running.
                                        refreshLayout.setRefreshing(false);

                                        Toast.makeText(activity, activity.getResources().getString(R.string.sync_failure), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, retryDelayMs);
                        }
                    }
                }, retryDelayMs);

            }
        });
    }

    /**
     * Each call adds a new Fit button through addButton and replaces the menu and scroll
     * listeners, so this should be called once per layout. The menu and overlay views are looked
     * up only while their fields are still null.
     */
    public void setupActionsMenu() {
        if (actionsMenu == null) {
            actionsMenu = (FloatingActionsMenu) activity.findViewById(R.id.multiple_actions);
        }

        menuWidth = actionsMenu.getWidth();

        if (tutorialOverlay == null) {
            tutorialOverlay = (ImageView) activity.findViewById(R.id.overlay_tutorial);
        }

        // The dimming overlay starts hidden and is shown only while the menu is expanded.
        tutorialOverlay.setVisibility(View.GONE);

        // Launch Google Fit app button
        final FloatingActionButton fitButton = new FloatingActionButton(activity);
        fitButton.setTitle("Launch Google Fit");
        fitButton.setSize(FloatingActionButton.SIZE_MINI);
        fitButton.setIconDrawable(activity.getResources().getDrawable(R.drawable.fit_icon));
        fitButton.setColorNormal(activity.getResources().getColor(R.color.white));
        fitButton.setColorPressed(activity.getResources().getColor(R.color.white_pressed));
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity. Throwing on null sends a missing app and a failed startActivity to
                    // the same "not found" toast.
                    Intent intent = packageManager.getLaunchIntentForPackage("com.google.android.apps.fitness");

                    if (intent == null) {
                        throw new Exception();
                    }

                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Toast.makeText(activity, "Google Fit not found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        actionsMenu.addButton(fitButton);

        // onMenuExpanded shows the dimming overlay; onMenuCollapsed hides it.
        actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // menu expanded: dim the content behind it
                if (tutorialOverlay == null) {
                    tutorialOverlay = (ImageView) activity.findViewById(R.id.overlay_tutorial);
                }

                tutorialOverlay.setVisibility(View.VISIBLE);
                // The translucent black background is set again on every expand, so the overlay
                // dims the content whatever it showed before.
                tutorialOverlay.setBackgroundColor(activity.getResources().getColor(R.color.transparent_black));
            }

            @Override
            public void onMenuCollapsed() {
                // menu collapsed: remove the dimming
                if (tutorialOverlay == null) {
                    tutorialOverlay = (ImageView) activity.findViewById(R.id.overlay_tutorial);
                }

                tutorialOverlay.setVisibility(View.GONE);
            }
        });

        // Slide the actions menu out at the bottom of the card list and back in when scrolling away
        InteractiveScrollView scrollView = (InteractiveScrollView) activity.findViewById(R.id.cardViewList);
        scrollView.setOnBottomReachedListener(
                new InteractiveScrollView.BottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        // At the bottom of the list the overlay is hidden and the menu collapsed
                        // before it slides out, so no dimming is left behind once the menu is
                        // gone.
                        tutorialOverlay.setVisibility(View.GONE);
                        actionsMenu.collapse();

                        TranslateAnimation slide;
                        // Moves the menu right by its own width over 400 ms. For example, a 200 px
                        // wide menu travels from x offset 0 to 200, ending just off its resting
                        // place. The view is then set to GONE.
                        slide = new TranslateAnimation(0, actionsMenu.getWidth(), 0, 0);
                        slide.setDuration(400);
                        actionsMenu.startAnimation(slide);
                        actionsMenu.setVisibility(View.GONE);

                        menuHidden = true;
                    }

                    @Override
                    public void onScrolledAwayFromBottom() {
                        if (menuHidden) {
                            TranslateAnimation slide;
                            // The reverse movement, from one width to the right back to 0 over 300
                            // ms, runs only when the bottom handler hid the menu.
                            slide = new TranslateAnimation(actionsMenu.getWidth(), 0, 0, 0);
                            slide.setDuration(300);
                            actionsMenu.startAnimation(slide);
                            actionsMenu.setVisibility(View.VISIBLE);
                            menuHidden = false;
                        }
                    }
                });
    }


}
