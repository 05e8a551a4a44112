// Stand-in for Google Play Services: DataPoint, a value over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final Value value = new Value();
    private long startNanos;
    private long endNanos;

    DataPoint(DataType dataType) {
        this.dataType = dataType;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startNanos = unit.toNanos(startTime);
        endNanos = unit.toNanos(endTime);
        return this;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        if (field != dataType.field) {
            throw new IllegalArgumentException("Field is not part of this data type");
        }
        return value;
    }
}
