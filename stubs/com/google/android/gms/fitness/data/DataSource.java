// Stand-in for Google Play Services: DataSource, describes where a data set comes from.
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType dataType;

    private DataSource(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    // Only the data type matters to this stand-in; the other settings are accepted and dropped.
    public static final class Builder {
        private DataType dataType;

        public Builder setAppPackageName(Context context) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(dataType);
        }
    }
}
