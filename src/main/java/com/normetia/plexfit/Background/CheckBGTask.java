package com.normetia.plexfit.Background;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Watchdog for BgTask: checks on start and then every 10 minutes, BgTask's own poll cadence, and
 * starts BgTask again whenever its static flag shows it is not running.
 */
public class CheckBGTask extends Service {

    private String logTag = "checkbgtask";

    public static boolean isRunning = false;

    private static final long checkInterval = 10 * 60 * 1000L;

    private Handler handler;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!BgTask.isRunning) {
                Log.i(logTag, "Background task not running, starting it");
                startService(new Intent(CheckBGTask.this, BgTask.class));
            }
            handler.postDelayed(this, checkInterval);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "Background check task started");
        isRunning = true;

        if (handler == null)
            handler = new Handler(Looper.getMainLooper());

        // A repeated start restarts the cycle instead of adding a second one
        handler.removeCallbacks(checkRunnable);
        checkRunnable.run();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;

        if (handler != null)
            handler.removeCallbacks(checkRunnable);
    }
}
