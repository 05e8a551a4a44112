// Stand-in for Google Play Services: Field, one value of a fitness data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field();
    public static final Field FIELD_DISTANCE = new Field();
    public static final Field FIELD_HEIGHT = new Field();
    public static final Field FIELD_ACTIVITY = new Field();

    private Field() {
    }
}
