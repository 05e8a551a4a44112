// Stand-in for Google Play Services: SessionReadResult, sessions returned by a read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionReadResult {
    private final List<Session> sessions;

    public SessionReadResult(List<Session> sessions) {
        this.sessions = sessions;
    }

    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }
}
