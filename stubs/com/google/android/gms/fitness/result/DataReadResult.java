// Stand-in for Google Play Services: DataReadResult, data sets returned by a history read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResult {
    private final List<DataSet> dataSets;

    public DataReadResult(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    // Never null: a type with no data gives an empty set.
    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.getDataType() == dataType) {
                return set;
            }
        }
        return DataSet.create(new DataSource.Builder().setDataType(dataType).build());
    }
}
