// Stand-in for Google Play Services: SessionsApi, keeps sessions in process-wide memory.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SessionsApi {
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;
    /**
     * Sessions read back come from this list alone and vanish with the process, while Google Fit
     * keeps them across app restarts.
     */
    private static final List<Session> STORE = new ArrayList<>();

    SessionsApi() {
    }

    public PendingResult<Status> insertSession(GoogleApiClient client,
            SessionInsertRequest request) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(Fitness.notConnected());
        }
        Session s = request.getSession();
        if (s.getEndTime(MS) < s.getStartTime(MS)) {
            return Fitness.done(new Status(13, "Session end time is before its start time"));
        }
        synchronized (STORE) {
            STORE.add(s);
        }
        return Fitness.done(new Status(0, null));
    }

    // Returns the sessions overlapping the requested interval.
    public PendingResult<SessionReadResult> readSession(GoogleApiClient client,
            SessionReadRequest request) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(new SessionReadResult(Collections.<Session>emptyList()));
        }
        List<Session> found = new ArrayList<>();
        synchronized (STORE) {
            for (Session s : STORE) {
                if (s.getStartTime(MS) <= request.getEndTime(MS)
                        && s.getEndTime(MS) >= request.getStartTime(MS)) {
                    found.add(s);
                }
            }
        }
        return Fitness.done(new SessionReadResult(found));
    }
}
