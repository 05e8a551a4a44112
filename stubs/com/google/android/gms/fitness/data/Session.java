// Stand-in for Google Play Services: Session, a named activity over a time span.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private String activity;
    private long startMillis;
    private long endMillis;

    private Session() {
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    // Fills in one Session; a builder is meant to be used for a single build(). Name, identifier
    // and description are accepted and dropped, as nothing reads them back.
    public static final class Builder {
        private final Session s = new Session();

        public Builder setName(String name) {
            return this;
        }

        public Builder setIdentifier(String identifier) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setActivity(String activity) {
            s.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            s.startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            s.endMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            return s;
        }
    }
}
