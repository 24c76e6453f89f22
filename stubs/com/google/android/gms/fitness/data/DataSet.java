/*
 * Stand-in for the fitness library's DataSet (com.google.android.gms:play-services-fitness), a host
 * service that no registry here serves: a list of the data points the app adds.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet() {
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet();
    }

    public DataPoint createDataPoint() {
        return new DataPoint();
    }

    public void add(DataPoint dataPoint) {
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }
}
