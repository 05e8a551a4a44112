// Stand-in for Google Play Services: HistoryApi, keeps data points in a process-wide
// in-memory history.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    /**
     * Unlike Google Fit, whose history outlives the app, these points are lost when the process
     * ends.
     */
    private static final Map<DataType, List<DataPoint>> STORE = new HashMap<>();

    HistoryApi() {
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(Fitness.notConnected());
        }
        synchronized (STORE) {
            STORE.computeIfAbsent(dataSet.getDataType(), t -> new ArrayList<>())
                    .addAll(dataSet.getDataPoints());
        }
        return Fitness.done(new Status(0, null));
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!Fitness.isConnected(client)) {
            return Fitness.done(new DataReadResult(Collections.<DataSet>emptyList()));
        }
        TimeUnit ns = TimeUnit.NANOSECONDS;
        long start = request.getStartTime(ns);
        long end = request.getEndTime(ns);
        List<DataSet> sets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            List<DataPoint> found = new ArrayList<>();
            synchronized (STORE) {
                for (DataPoint p : STORE.getOrDefault(type, Collections.<DataPoint>emptyList())) {
                    if (p.getStartTime(ns) >= start && p.getEndTime(ns) <= end) {
                        found.add(p);
                    }
                }
            }
            int limit = request.getLimit();
            if (limit > 0 && found.size() > limit) {
                // Keep the newest points.
                found.sort((a, b) -> Long.compare(b.getEndTime(ns), a.getEndTime(ns)));
                found = found.subList(0, limit);
            }
            DataSet set = DataSet.create(new DataSource.Builder().setDataType(type).build());
            for (DataPoint p : found) {
                set.add(p);
            }
            sets.add(set);
        }
        return Fitness.done(new DataReadResult(sets));
    }
}
