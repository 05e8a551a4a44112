// Stand-in for Google Play Services: SessionInsertRequest, a session to be stored.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

public final class SessionInsertRequest {
    private final Session session;

    private SessionInsertRequest(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public static final class Builder {
        private Session session;

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public SessionInsertRequest build() {
            // Builds even without a session; Google Fit's builder throws IllegalStateException
            // then.
            return new SessionInsertRequest(session);
        }
    }
}
