// Stand-in for Google Play Services: Fitness, entry point to the Google Fit APIs.
// Data is kept in memory for the life of the process.
package com.google.android.gms.fitness;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final Api SESSIONS_API = new Api();
    public static final Api RECORDING_API = new Api();

    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final RecordingApi RecordingApi = new RecordingApi();

    private Fitness() {
    }

    static boolean isConnected(GoogleApiClient client) {
        return client != null && client.isConnected();
    }

    static Status notConnected() {
        return new Status(17, "GoogleApiClient is not connected");
    }

    // Results are computed when the call is made, so they are ready straight away.
    static <R> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await(long time, TimeUnit unit) {
                return result;
            }

            @Override
            public void setResultCallback(ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }

    // A queued call: the result is worked out when it is awaited or delivered, so a call made
    // just before connect() sees the connection, as with the real client's queued calls.
    static <R> PendingResult<R> later(final Supplier<PendingResult<R>> call) {
        return new PendingResult<R>() {
            @Override
            public R await(long time, TimeUnit unit) {
                return call.get().await(time, unit);
            }

            @Override
            public void setResultCallback(ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(await(0, TimeUnit.SECONDS)));
            }
        };
    }
}
