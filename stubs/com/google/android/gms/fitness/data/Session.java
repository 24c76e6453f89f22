/*
 * Stand-in for the fitness library's Session (com.google.android.gms:play-services-fitness), a host
 * service that no registry here serves: it keeps the activity and the times the app sets (name,
 * identifier and description are taken and not kept).
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

    private final String activity;
    private final long startMillis;
    private final long endMillis;

    private Session(Builder builder) {
        this.activity = builder.activity;
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private String activity;
        private long startMillis;
        private long endMillis;

        /**
         * Name, identifier and description are dropped here; the library's Session keeps them.
         */
        public Builder setName(String name) {
            return this;
        }

        public Builder setIdentifier(String identifier) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            this.startMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            this.endMillis = timeUnit.toMillis(time);
            return this;
        }

        /**
         * Unlike the library, which throws IllegalStateException without a start time, this builds
         * any session.
         */
        public Session build() {
            return new Session(this);
        }
    }
}
