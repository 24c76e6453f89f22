/*
 * Stand-in for the fitness library's Value (com.google.android.gms:play-services-fitness), a host
 * service that no registry here serves: it keeps the float or activity name the app sets.
 */
package com.google.android.gms.fitness.data;

public final class Value {

    private float floatValue;
    private String activity;

    Value() {
    }

    public void setFloat(float value) {
        this.floatValue = value;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public float asFloat() {
        return floatValue;
    }

    public String asActivity() {
        return activity;
    }
}
