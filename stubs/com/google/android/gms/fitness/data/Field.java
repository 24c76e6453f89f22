/*
 * Stand-in for the fitness library's Field (com.google.android.gms:play-services-fitness), a host
 * service that no registry here serves: the two fields the app sets on its data points.
 */
package com.google.android.gms.fitness.data;

public final class Field {

    public static final Field FIELD_ACTIVITY = new Field();
    public static final Field FIELD_CALORIES = new Field();

    private Field() {
    }
}
