// Stand-in for Google Play Services: DataReadRequest, data types to read over a time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes = new ArrayList<>();
    private long startMillis;
    private long endMillis;
    private int limit;

    private DataReadRequest() {
    }

    public List<DataType> getDataTypes() {
        return new ArrayList<>(dataTypes);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    // 0 means no limit.
    public int getLimit() {
        return limit;
    }

    // Fills in one request; a builder is meant to be used for a single build().
    public static final class Builder {
        private final DataReadRequest r = new DataReadRequest();

        public Builder read(DataType dataType) {
            r.dataTypes.add(dataType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            r.startMillis = unit.toMillis(start);
            r.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder setLimit(int limit) {
            r.limit = limit;
            return this;
        }

        public DataReadRequest build() {
            if (r.dataTypes.isEmpty()) {
                throw new IllegalStateException("Must add at least one data type");
            }
            return r;
        }
    }
}
