// Stand-in for Google Play Services: RecordingApi, tracks data type subscriptions.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public final class RecordingApi {
    private static final Set<DataType> SUBSCRIBED = new HashSet<>();

    RecordingApi() {
    }

    // An existing subscription gives -5001, a success code meaning "already subscribed".
    public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        return Fitness.later(() -> doSubscribe(client, dataType));
    }

    private PendingResult<Status> doSubscribe(GoogleApiClient client, DataType dataType) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(Fitness.notConnected());
        }
        synchronized (SUBSCRIBED) {
            // Only the set changes; unlike Google Fit, a subscription here never records any data
            // into history.
            boolean added = SUBSCRIBED.add(dataType);
            return Fitness.done(new Status(added ? 0 : -5001, added ? null : "Already subscribed"));
        }
    }

    public PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(Fitness.notConnected());
        }
        synchronized (SUBSCRIBED) {
            SUBSCRIBED.remove(dataType);
        }
        return Fitness.done(new Status(0, null));
    }
}
