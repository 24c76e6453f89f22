/*
 * Stand-in for the fitness library's DataSource (com.google.android.gms:play-services-fitness), a
 * host service that no registry here serves: the builder takes what the app sets; nothing reads it
 * here.
 */
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;

    private DataSource() {
    }

    public static final class Builder {

        public Builder setAppPackageName(String packageName) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return new DataSource();
        }
    }
}
