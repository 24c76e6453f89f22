/*
 * Holds the provider's URI scheme: a UriMatcher that maps workout and workout-type URIs to codes 1
 * to 4, the column lists for both tables, and a projection map that lists every column under its
 * own name. Workouts extends its base projection with a data column and six location columns to
 * make fullProjection. WorkoutDao picks the short or full list for each query.
 */
package app.provider;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public final class WorkoutProvider {

    public static final UriMatcher uriMatcher;


    static {
        // URIs that match no pattern return NO_MATCH (-1), which WorkoutObserver treats as a type
        // change.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // codes 1, 2: workouts; 3, 4: workout types
        uriMatcher.addURI("org.myworkouts.provider", "workouts", 1);
        // The # wildcard matches a numeric segment, so workouts/12 gives code 2.
        uriMatcher.addURI("org.myworkouts.provider", "workouts/#", 2);
        uriMatcher.addURI("org.myworkouts.provider", "wo_types", 3);
        uriMatcher.addURI("org.myworkouts.provider", "wo_types/#", 4);
    }


    public static int match(Uri uri) {
        return uriMatcher.match(uri);
    }


    /**
     * The provider's projection map: every column of both tables under its own name.
     */
    public static final Map<String, String> projectionMap = new HashMap<>();

    static {
        // Reading Workouts.fullProjection first initializes Workouts, whose static block fills
        // that array before it is copied here.
        for (String column : Workouts.fullProjection) projectionMap.put(column, column);
        for (String column : WoTypes.projection) projectionMap.put(column, column);
    }


    public static final class Workouts implements BaseColumns
    {
        public static final Uri contentUri = Uri.parse("content://org.myworkouts.provider/workouts");
        /**
         * The trailing-slash form is the base for ContentUris.withAppendedId when building
         * single-workout URIs.
         */
        public static final Uri contentUriSlash = Uri.parse("content://org.myworkouts.provider/workouts/");

        public static final String[] projection = {
            BaseColumns._ID, "ext_id", "last_update", "last_sync" /*1,2,3*/,
            "deleted", "exec_date", "duration", "level", "type" /*4,5,6,7,8*/,
            "hr_avg", "note", "extra_json", "overview_json", "data_storage" /*9..13*/,
            "entry_type", "distanceOverride", "inclineOverride" /*14,15,16*/
        };

        /**
         * Seven extra slots follow the base columns: data, then the six latitude and longitude
         * columns.
         */
        public static final String[] fullProjection = new String[projection.length + 7];
        static {
            System.arraycopy(projection, 0, fullProjection, 0, projection.length);
            fullProjection[projection.length + 0] = "data";
            fullProjection[projection.length + 1] = "lat6";
            fullProjection[projection.length + 2] = "lon6";
            fullProjection[projection.length + 3] = "lat6_min";
            fullProjection[projection.length + 4] = "lon6_min";
            fullProjection[projection.length + 5] = "lat6_max";
            fullProjection[projection.length + 6] = "lon6_max";
        }

        /**
         * Positions 1 and 2 must stay lat6 and lon6, because hasLocation reads those indexes.
         */
        public static final String[] gpsProjection = {
                BaseColumns._ID,
                "lat6", "lon6",
                "lat6_min", "lon6_min",
                "lat6_max", "lon6_max"
        };

        public static Uri itemUriFor(String appPrefix)
        {
            return Uri.parse("content://" + appPrefix + ".provider/workouts/");
        }

        public static Uri collectionUriFor(String appPrefix)
        {
            return Uri.parse("content://" + appPrefix + ".provider/workouts");
        }

    }


    public static final class WoTypes implements BaseColumns
    {
        public static final Uri contentUri = Uri.parse("content://org.myworkouts.provider/wo_types");
        public static final Uri contentUriSlash = Uri.parse("content://org.myworkouts.provider/wo_types/");

        public static final String[] projection = {
            BaseColumns._ID, "abbr", "name", "color", "favorite", "fit_sport", "fit_sub_sport", "sensor_profile_id",
            "google_fit_sport"
        };

    }

}
