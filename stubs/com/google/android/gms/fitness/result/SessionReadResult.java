// Stand-in for Google Play Services: SessionReadResult, sessions returned by a read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionReadResult {
    private final Status status;
    private final List<Session> sessions;

    public SessionReadResult(Status status, List<Session> sessions) {
        this.status = status;
        this.sessions = sessions;
    }

    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    public Status getStatus() {
        return status;
    }
}
