// Stand-in for Google Play Services: Value, the content of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private int intValue;
    private float floatValue;
    private String activity;

    Value() {
    }

    public void setInt(int value) {
        intValue = value;
    }

    public void setFloat(float value) {
        floatValue = value;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int asInt() {
        return intValue;
    }

    public float asFloat() {
        return floatValue;
    }

    public String asActivity() {
        return activity;
    }
}
