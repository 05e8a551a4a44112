// Stand-in for Google Play Services: DataSet, data points from one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource.getDataType());
    }

    public void add(DataPoint point) {
        // Any point is accepted; Google Fit's DataSet.add rejects points from another data source.
        points.add(point);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }
}
