/*
 * Stand-in for the fitness library's DataType (com.google.android.gms:play-services-fitness), a host
 * service that no registry here serves: the two data types the app writes, each with the scope
 * that writing it needs.
 */
package com.google.android.gms.fitness.data;

public final class DataType {

    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("fitness.activity.write");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("fitness.activity.write");

    private final String writeScope;

    private DataType(String writeScope) {
        this.writeScope = writeScope;
    }

    public String getWriteScope() {
        return writeScope;
    }
}
