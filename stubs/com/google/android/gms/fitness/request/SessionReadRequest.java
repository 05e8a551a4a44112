// Stand-in for Google Play Services: SessionReadRequest, reads sessions in a time interval.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
    private long startMillis;
    private long endMillis;

    private SessionReadRequest() {
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final SessionReadRequest r = new SessionReadRequest();

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            r.startMillis = unit.toMillis(start);
            r.endMillis = unit.toMillis(end);
            return this;
        }

        public SessionReadRequest build() {
            // Unlike Google Fit's builder, never rejects an unset or inverted time interval.
            return r;
        }
    }
}
