// Stand-in for Google Play Services: DataType, a kind of fitness data and its field.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType(Field.FIELD_DISTANCE);
    public static final DataType TYPE_HEIGHT = new DataType(Field.FIELD_HEIGHT);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType(Field.FIELD_ACTIVITY);

    // Each supported type has exactly one field.
    final Field field;

    private DataType(Field field) {
        this.field = field;
    }
}
