package i.v;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelUuid;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import app.bluetooth.BleDeviceTypes;
import app.data.BioCalculator;
import app.data.ColorPreset;
import app.data.DistanceUnit;
import app.data.LengthUnit;
import app.data.SpeedUnit;
import app.data.TempUnit;
import app.data.WeightUnit;
import app.data.ViewMode;
import app.data.Workout;
import app.data.WorkoutData;
import app.data.WorkoutJson;
import app.data.WorkoutSummary;
import app.device.DeviceInfo;
import app.device.ObjectIds;
import app.device.StorageDirs;
import app.export.Bounds;
import app.export.CalculatedStats;
import app.export.GeoJsonPoint;
import app.export.TrackData;
import app.export.TrackPoint;
import app.export.TrackStats;
import app.http.Request;
import app.http.Response;
import app.model.load.StatComponent;
import app.model.load.StatItem;
import app.ui.base.NumberPickerDialog;
import app.ui.base.NumberSelectListener;
import app.ride.muddle.OptimizerConfig;
import app.workout.support.NotificationChannelKind;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.service.RecalcWorkoutsIntentService;

import org.myworkouts.R;

/**
 * The app's merged static helpers: units, colours, HTTP bodies and more, each named as its callers
 * call it.
 */
public final class v {

    private v() {
    }

    // --- strings ---

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Iterable<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    // --- dates ---

    /** The format of stored dates such as the date of birth, e.g. "1985.01.01". */
    public static SimpleDateFormat storedDateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US);
    }

    /**
     * Age in years at this moment, for a date of birth: the birthdays passed, plus the part of the
     * year since the last one (13.0 on the 13th birthday, whatever the leap days in between).
     */
    public static double ageInYears(Date dateOfBirth) {
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(dateOfBirth);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        birthday.add(Calendar.YEAR, years);
        if (birthday.after(now)) {
            years--;
            birthday.add(Calendar.YEAR, -1);
        }
        Calendar next = (Calendar) birthday.clone();
        next.add(Calendar.YEAR, 1);
        return years + (now.getTimeInMillis() - birthday.getTimeInMillis())
                / (double) (next.getTimeInMillis() - birthday.getTimeInMillis());
    }

    /** A stored date, null when it does not parse. */
    public static Date parseStoredDate(String s) {
        try {
            return storedDateFormat().parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    // --- device ---

    /** Whether the ANT radio service is installed, which ANT+ sensors need. */
    public static boolean hasAntRadioService(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.dsi.ant.service.socket", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // --- files: text files, gzipped when the name ends in ".gz" ---

    /** A whole text file, null when it can't be read. */
    public static String readTextFile(File file) {
        try (InputStream raw = new FileInputStream(file);
             InputStream in = file.getName().endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w("wkt-Files", "reading " + file + " failed: " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    public static void writeTextFile(String text, File file) throws IOException {
        try (OutputStream out = file.getName().endsWith(".gz")
                ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // --- dialogs, views, notifications ---

    /** Dismisses a dialog unless its activity is already gone. */
    public static void dismissDialog(DialogInterface dialog, Context context) {
        if (dialog == null) return;
        if (context instanceof Activity && DeviceInfo.isActivityDead((Activity) context)) return;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.w("wkt-Dlg", "dismiss failed: " + e);
        }
    }

    /** Sends the page's console messages to the log under the given tag. */
    public static void logConsoleMessages(WebView webView, String tag) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d(tag, message.sourceId() + ":" + message.lineNumber() + " " + message.message());
                return true;
            }
        });
    }

    /** Creates the notification channel of a kind (from API 26) and returns its id. */
    public static String notificationChannelId(Context context, NotificationChannelKind kind) {
        String id = kind.name();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id,
                    context.getString(kind.channelNameRes), kind.channelImportance);
            channel.setDescription(context.getString(kind.channelDescriptionRes));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * A list of the (drawable or title, title or description) pairs in items, in entries of keys[0]
     * (drawable id, or the text of a string id) and keys[1] (text), leaving out the entry indices
     * in hidden.
     */
    public static ListAdapter listAdapter(Context context, int[] items, Set<Integer> hidden, int layout,
                                String[] keys, int[] viewIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < items.length / 2; i++) {
            if (hidden.contains(i)) continue;
            Map<String, Object> row = new HashMap<>();
            int first = items[2 * i];
            row.put(keys[0], "string".equals(context.getResources().getResourceTypeName(first))
                    ? context.getString(first) : first);
            row.put(keys[1], context.getString(items[2 * i + 1]));
            rows.add(row);
        }
        return new SimpleAdapter(context, rows, layout, keys, viewIds);
    }

    /** The entry index of the position-th visible entry, when the entries in hidden are left out. */
    public static int entryIndex(Set<Integer> hidden, int position, int count) {
        for (int i = 0, visible = 0; i < count; i++) {
            if (hidden.contains(i)) continue;
            if (visible++ == position) return i;
        }
        return -1;
    }

    // --- storage ---

    /** The label of a storage folder type: 0 public, 1 the app's external folder, 2 internal. */
    public static String storageTypeLabel(Context context, int type) {
        return context.getResources().getStringArray(R.array.storage_types)[type];
    }

    /** Whether a path lies in the app's own external folder (inside public storage). */
    public static boolean isInAppExternalFolder(Context context, String path) {
        File own = context.getExternalFilesDir(null);
        return own != null && path.startsWith(own.getAbsolutePath());
    }

    /** Whether a path is on external storage, where DownloadManager can write it directly. */
    public static boolean isOnExternalStorage(Context context, String path) {
        File own = context.getExternalFilesDir(null);
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                || own != null && path.startsWith(own.getAbsolutePath());
    }

    /** The app's storage folders: internal, the app's external folder and public external storage. */
    public static StorageDirs storageDirs(Context context) {
        StorageDirs dirs = new StorageDirs();
        dirs.internalPrivate = context.getFilesDir();
        dirs.externalPrivate = context.getExternalFilesDir(null);
        dirs.externalPublic = Environment.getExternalStorageDirectory();
        return dirs;
    }

    // --- unit settings: a stored name to its enum, a fallback for null or unknown names ---

    /** Altitude/incline unit; metres unless the name says otherwise. */
    public static LengthUnit lengthUnit(String name) {
        return unit(LengthUnit.class, name, LengthUnit.M);
    }

    /** Distance unit; km unless the name says otherwise. */
    public static DistanceUnit distanceUnit(String name) {
        return unit(DistanceUnit.class, name, DistanceUnit.KM);
    }

    /** Speed unit; km/h unless the name says otherwise. */
    public static SpeedUnit speedUnit(String name) {
        return unit(SpeedUnit.class, name, SpeedUnit.KM_PER_HOUR);
    }

    /** Body weight unit; kg unless the name says otherwise. */
    public static WeightUnit weightUnit(String name) {
        return unit(WeightUnit.class, name, WeightUnit.KG);
    }

    /** Temperature unit; Celsius unless the name says otherwise. */
    public static TempUnit temperatureUnit(String name) {
        return unit(TempUnit.class, name, TempUnit.GRAD_CELSIUS);
    }

    private static <E extends Enum<E>> E unit(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (Exception e) {
            return fallback;
        }
    }

    // --- colours ---

    /** The border colour for a fill colour: the same hue, darker. */
    public static int borderColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    // --- HTTP (app.http.HttpClient) ---

    public static void setHeaders(HttpURLConnection connection, Map<String, Object> headers) {
        if (headers == null) return;
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            if (e.getValue() != null) setHeader(connection, e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public static void setHeader(HttpURLConnection connection, String name, String value) {
        connection.setRequestProperty(name, value);
    }

    /** Prepares the connection for a streamed File or InputStream body. */
    public static void prepareStreamedBody(HttpURLConnection connection, Request request, boolean gzip) {
        if (gzip) setHeader(connection, "Content-Encoding", "gzip");
        if (connection.getRequestProperty("Content-Type") == null) {
            setHeader(connection, "Content-Type", "application/octet-stream");
        }
    }

    /**
     * The request body as bytes (a JSON value, a String or bytes), null without a body; sets the
     * content type the caller has not set, and chunked mode when maxChunk is positive.
     */
    public static byte[] bodyBytes(HttpURLConnection connection, Request request, boolean gzip, int maxChunk)
            throws IOException {
        Object body = request.body;
        if (body == null) return null;
        byte[] bytes;
        String type;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            type = "application/octet-stream";
        } else {
            bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            type = body instanceof JSONObject || body instanceof JSONArray
                    ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        }
        if (connection.getRequestProperty("Content-Type") == null) setHeader(connection, "Content-Type", type);
        if (gzip) {
            bytes = gzip(bytes);
            setHeader(connection, "Content-Encoding", "gzip");
        }
        if (maxChunk > 0) connection.setChunkedStreamingMode(maxChunk);
        return bytes;
    }

    /** Decodes a body by its Content-Encoding (gzip, deflate); null stays null. */
    public static InputStream decodedBody(String encoding, InputStream in) throws IOException {
        if (in == null || encoding == null) return in;
        if ("gzip".equalsIgnoreCase(encoding)) return new GZIPInputStream(in);
        if ("deflate".equalsIgnoreCase(encoding)) return new InflaterInputStream(in);
        return in;
    }

    /** Reads a successful response body into response.data as classOfT. */
    @SuppressWarnings("unchecked")
    public static <T> void readBody(Class<T> classOfT, Response<T> response, InputStream in) throws Exception {
        if (classOfT == null || classOfT == Void.class || in == null) return;
        if (classOfT == InputStream.class) {
            response.data = (T) in;
            return;
        }
        byte[] bytes = readAll(in);
        if (classOfT == byte[].class) {
            response.data = (T) bytes;
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (classOfT == JSONObject.class) {
            response.data = (T) new JSONObject(text);
        } else if (classOfT == JSONArray.class) {
            response.data = (T) new JSONArray(text);
        } else {
            response.data = (T) text;
        }
    }

    /**
     * Reads an error response body into response.tag (its callers read the error details there):
     * a JSON object when it parses, else its text; data stays null.
     */
    public static <T> void readErrorBody(Class<T> classOfT, Response<T> response, InputStream in) {
        try {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            try {
                response.tag = new JSONObject(text);
            } catch (Exception e) {
                response.tag = text;
            }
        } catch (Exception e) {
            response.tag = null;
        }
    }

    // --- storage ---

    /** The current time for Workout.lastUpdated, in milliseconds. */
    public static long lastUpdatedNow() {
        return System.currentTimeMillis();
    }

    /** True while the workout has never been synced: no other store knows it yet. */
    public static boolean isNeverSynced(Workout workout) {
        return workout.lastSynced <= 0;
    }

    /** A wo_type row (columns of WorkoutProvider.WoTypes.projection) as a ColorPreset. */
    public static ColorPreset workoutTypeFromRow(Cursor cursor) {
        ColorPreset type = new ColorPreset();
        type.sequence = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        type.abbr = cursor.getString(cursor.getColumnIndexOrThrow("abbr"));
        type.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        type.key = cursor.getString(cursor.getColumnIndexOrThrow("color"));
        type.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0;
        type.sport = cursor.getShort(cursor.getColumnIndexOrThrow("fit_sport"));
        type.subSport = cursor.getShort(cursor.getColumnIndexOrThrow("fit_sub_sport"));
        type.rank = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_profile_id"));
        type.category = cursor.getString(cursor.getColumnIndexOrThrow("google_fit_sport"));
        return type;
    }

    /** A ColorPreset as the values of a wo_type row (the row id stays out). */
    public static ContentValues workoutTypeValues(ColorPreset type) {
        ContentValues values = new ContentValues();
        values.put("abbr", type.abbr);
        values.put("name", type.name);
        values.put("color", type.key);
        values.put("favorite", type.favorite ? 1 : 0);
        values.put("fit_sport", type.sport);
        values.put("fit_sub_sport", type.subSport);
        values.put("sensor_profile_id", type.rank);
        values.put("google_fit_sport", type.category);
        return values;
    }

    /** Checks that a notification kind is given before its channel is asked for. */
    public static void checkNotificationKind(NotificationChannelKind kind) {
        Objects.requireNonNull(kind, "kind");
    }

    /** Sets ObjectIds' machine id (the app's stored device id) before new ids are made. */
    public static void initMachineId() {
        if (!ObjectIds.isInitialized()) {
            MyWorkoutsApp.openPreferences();
        }
    }

    /**
     * A Workout as the values of a workout row. Dates go in as seconds; the overview, the data
     * blob (gzipped JSON when compression is DB_JSON_GZ) and the location columns are written
     * only when the workout's data changed; the row id stays out.
     */
    public static ContentValues workoutValues(Workout wo) {
        ContentValues values = new ContentValues();
        if (wo.extId != null) values.put("ext_id", wo.extId);
        values.put("last_update", wo.lastUpdated / 1000);
        values.put("last_sync", wo.lastSynced);
        values.put("deleted", wo.deleted ? 1 : 0);
        values.put("exec_date", wo.execDate / 1000);
        values.put("duration", wo.duration);
        values.put("level", wo.level);
        values.put("type", wo.type);
        values.put("hr_avg", wo.rating);
        values.put("note", wo.note);
        values.put("entry_type", wo.kind.ordinal());
        values.put("distanceOverride", wo.avgHeartRate);
        values.put("inclineOverride", wo.maxHeartRate);
        JSONObject extra = WorkoutJson.extraToJson(wo);
        values.put("extra_json", extra == null ? null : extra.toString());
        if (wo.dataChanged) {
            JSONObject overview = WorkoutJson.overviewToJson(wo, WorkoutJson.WorkoutFormat.DB_BLOB);
            values.put("overview_json", overview == null ? null : overview.toString());
            String data = wo.compression == WorkoutData.Compression.DB_JSON_GZ
                    ? WorkoutJson.workoutToJsonString(wo, WorkoutJson.WorkoutFormat.DB_BLOB) : null;
            values.put("data_storage", (data == null ? WorkoutData.Compression.NONE : wo.compression).name());
            values.put("data", data == null ? null : gzip(data.getBytes(StandardCharsets.UTF_8)));
            TrackStats meta = wo.data == null ? null : wo.data.meta;
            GeoJsonPoint location = meta == null ? null : meta.getLocation();
            Bounds bounds = meta == null ? null : meta.getBounds();
            values.put("lat6", location == null ? null : TrackPoint.toE6(location.latitude));
            values.put("lon6", location == null ? null : TrackPoint.toE6(location.longitude));
            boolean hasBounds = bounds != null && bounds.isWithinWorld();
            values.put("lat6_min", hasBounds ? bounds.minLatE6 : null);
            values.put("lon6_min", hasBounds ? bounds.minLonE6 : null);
            values.put("lat6_max", hasBounds ? bounds.maxLatE6 : null);
            values.put("lon6_max", hasBounds ? bounds.maxLonE6 : null);
        }
        return values;
    }

    /**
     * A workout row as a Workout; everything = the data blob too (WorkoutProvider.Workouts
     * fullProjection), which makes the workout fully loaded, otherwise only its overview.
     */
    public static Workout workoutFromRow(Cursor cursor, boolean everything) {
        return workoutFromRow(cursor, everything ? ViewMode.FULL : ViewMode.OVERVIEW);
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(zipped)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return zipped.toByteArray();
    }

    private static String gunzip(byte[] blob) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    // --- export and import ---

    /** Opens a picked or shared file (a content or file Uri) for reading. */
    public static InputStream openInputStream(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }

    /** A date as it goes into export file names, e.g. "2024-05-01_0730". */
    public static String fileNameDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(date);
    }

    /**
     * A file of that name in the app's export folder (external files "export", which the
     * FileProvider org.myworkouts.fileprovider shares); null while that storage is not available.
     */
    public static File exportFile(Context context, String name) {
        File dir = context.getExternalFilesDir("export");
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return null;
        return new File(dir, name);
    }

    /** The folder a stored tree Uri (from the directory picker) points at; null without one. */
    public static DocumentFile pickedFolder(Context context, String treeUri) {
        if (isEmpty(treeUri)) return null;
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    }

    /** Dismisses a dialog from its own button. */
    public static void dismissOwnDialog(DialogInterface dialog) {
        dismissDialog(dialog, null);
    }

    /**
     * Derives a track's filtered copy and statistics from its raw samples (the raw track stays as
     * recorded), as the recalculation does; segments = per segment statistics too.
     */
    public static void deriveFilteredTrack(Workout workout, boolean segments) {
        if (!workout.hasSamples()) return;
        TrackData copy = workout.data.rawSamples.copy();
        OptimizerConfig config = new OptimizerConfig();
        config.enabled = workout.applyPressure(copy);
        CalculatedStats stats = new CalculatedStats();
        stats.calculate(copy, config, segments);
        workout.data.meta = stats;
        workout.data.filteredSamples = copy;
    }

    // --- types, levels, setup ---

    /** A typed whole number, the fallback when the text is not one. */
    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The weekly goals as a statistics item (app.model.load: count, du in ms, calories in kcal,
     * distanceSum = distance in m, ascentSum = ascent in m): the goal workouts, minutes, kcal,
     * distance and ascent of the settings.
     */
    public static void applySummary(StatItem item, WorkoutSummary goals) {
        item.count = goals.getGoalCount();
        item.du = goals.getGoalDuration() * 60_000L;
        item.calories = goals.getGoalCalories();
        item.distanceSum = goals.getGoalDistance();
        item.ascentSum = goals.getGoalIncline();
    }

    /**
     * One workout as a statistics item (units as in applySummary). Calories are the stored bio
     * figures (net or gross, as the calculator counts), else computed from the average heart
     * rate; distance and ascent are the entered values, else the track's.
     */
    public static void fillStatItem(BioCalculator bio, Workout workout, StatItem item) {
        item.count = 1;
        item.du = workout.duration;
        if (workout.bio != null) {
            item.calories = bio.netMode ? workout.bio.netCalories : workout.bio.grossCalories;
        } else {
            item.calories = Math.round(bio.caloriesFor(workout.rating, workout.duration));
        }
        TrackStats track = workout.data == null ? null : workout.data.meta;
        item.distanceSum = workout.avgHeartRate != null ? workout.avgHeartRate
                : track != null ? track.getDistance() : 0;
        item.ascentSum = workout.maxHeartRate != null ? workout.maxHeartRate
                : track != null ? track.getIncline() : 0;
    }

    // --- charts and views ---

    /** Density-independent pixels to pixels, rounded, e.g. 14 dp at density 2 gives 28. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Seconds as a duration, "m:ss" below an hour, else "h:mm:ss"; the builder is reused. */
    public static String formatSeconds(StringBuilder sb, long seconds) {
        sb.setLength(0);
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) sb.append('0');
        }
        sb.append(minutes).append(':');
        if (secs < 10) sb.append('0');
        return sb.append(secs).toString();
    }

    /** The speed a horizontal fling must reach: 1000 dp per second, in pixels. */
    public static float flingMinVelocity(Context context) {
        return 1000f * context.getResources().getDisplayMetrics().density;
    }

    /** Whether a fling goes sideways (more x than y, in speed and in way) at threshold or faster. */
    public static boolean isSidewaysFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY,
                             float threshold) {
        if (Math.abs(velocityX) < threshold || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
        return e1 == null || e2 == null
                || Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
    }

    // --- Bluetooth LE sensors ---

    /** Whether the device has Bluetooth LE. */
    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** A scan filter for the devices that offer the service of a device type (HRM, CAD, S_C). */
    public static ScanFilter scanFilter(String deviceType) {
        return new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(BleDeviceTypes.getServiceUuid(deviceType)))
                .build();
    }

    /** The scan settings of the sensor scans: they are short, so at low latency. */
    public static ScanSettings scanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    // --- maps ---

    /** A map overlay paint: colour, stroke width in pixels and style. */
    public static Paint overlayPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Whether the user switched off notifications of this kind (all of the app's, or the kind's
     * channel from API 26), so a message of that kind would not be seen.
     */
    public static boolean areNotificationsOff(NotificationChannelKind kind) {
        Context context = MyWorkoutsApp.getAppContext();
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    context.getSystemService(NotificationManager.class).getNotificationChannel(kind.name());
            return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

    // --- third-party upload ---

    /** A text cut to at most maxLength characters. */
    public static String truncate(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** The Strava activity id stored with a workout's upload info, null when it was never uploaded. */
    public static Long stravaActivityId(Workout workout) {
        JSONObject strava = workout.extraJson == null ? null : workout.extraJson.optJSONObject("strava");
        return strava == null || !strava.has("activity_id") ? null : strava.optLong("activity_id");
    }

    // --- recording, live screens, edit workout ---

    /** When the save of a stopped workout last began (SaveStoppedWorkoutActivity; lock on v.class). */
    public static long saveStartMillis;

    /**
     * Whether a stopped workout's save began less than a minute ago: its backup file is still
     * there until the save ends, and is no crashed recording.
     */
    public static boolean isStoppedSaveRunning() {
        synchronized (v.class) {
            return saveStartMillis > 0 && System.currentTimeMillis() - saveStartMillis < 60_000L;
        }
    }

    /** Deletes the backup of the running recording (files/current-workout.json.gz). */
    public static void deleteRecordingBackup(Context context) {
        File backup = new File(context.getFilesDir(), "current-workout.json.gz");
        if (backup.exists() && !backup.delete()) {
            Log.w("wkt-Files", "deleting " + backup + " failed");
        }
    }

    /** Completes a workout before it is stored: its calories (bio data) where it has none yet. */
    public static void completeCalories(Workout workout) {
        RecalcWorkoutsIntentService.recalcWorkoutStep(workout, MyWorkoutsApp.instance.createSettings());
    }

    /** A new workout entered by hand: done now, no data yet. */
    public static Workout newWorkout() {
        Workout workout = new Workout();
        workout.execDate = System.currentTimeMillis();
        workout.note = "";
        return workout;
    }

    /** Asks for a number between min and max, starting at value; the listener gets the choice. */
    public static void showNumberPicker(Context context, int value, int min, int max, NumberSelectListener listener) {
        NumberPickerDialog dialog = new NumberPickerDialog(context, value);
        if (dialog.picker != null) {
            dialog.picker.setMinValue(min);
            dialog.picker.setMaxValue(max);
            dialog.picker.setValue(value);
        }
        dialog.listener = listener;
        dialog.show();
    }

    /** A duration of an hour or more in milliseconds as "h:mm", e.g. 3723000 gives "1:02". */
    public static String formatHoursMinutes(long millis) {
        long minutes = millis / 60_000L;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Shares the height that the rows' layout leaves free in its parent among the rows, so that
     * they fill the screen; runs after layout (posted).
     */
    public static void fillRowHeights(LinearLayout layout, List<View> rows) {
        if (rows.isEmpty() || !(layout.getParent() instanceof View)) return;
        int free = ((View) layout.getParent()).getHeight() - layout.getHeight();
        if (free <= 0) return;
        for (View row : rows) {
            ViewGroup.LayoutParams params = row.getLayoutParams();
            params.height = row.getHeight() + free / rows.size();
            row.setLayoutParams(params);
        }
    }

    // --- the launcher and its hub: home statistics, goal notification ---

    /**
     * How far a statistics component (ratios to the weekly goals, StatItem.computeComponents) reaches
     * the goals: the mean of the enabled goals' ratios weighted with their goal factors (count, du,
     * energy = calories, di = distance); a ratio below 0 (done, but a goal of 0)
     * counts as reached. NaN when no goal is enabled.
     */
    public static double goalReach(WorkoutSummary goals, StatComponent c) {
        double[] ratios = {c.count, c.du, c.energy, c.di, c.ascent};
        boolean[] enabled = {goals.isGoalEnabledCount(), goals.isGoalEnabledDuration(), goals.isGoalEnabledCalories(), goals.isGoalEnabledDistance(),
                goals.isGoalEnabledIncline()};
        int[] factors = {goals.getGoalFactorCount(), goals.getGoalFactorDuration(), goals.getGoalFactorCalories(),
                goals.getGoalFactorDistance(), goals.getGoalFactorIncline()};
        double sum = 0, weights = 0;
        for (int k = 0; k < ratios.length; k++) {
            if (!enabled[k] || factors[k] <= 0) continue;
            sum += factors[k] * (ratios[k] < 0 ? 1 : ratios[k]);
            weights += factors[k];
        }
        return weights > 0 ? sum / weights : Double.NaN;
    }

    /**
     * A ratio (1 = goal or reference reached) as a zone of ZoneColors: one zone per quarter, e.g.
     * 0.3 gives 1 and 1 gives 4, up to 8 from 2 on; below 0 (a ratio to nothing) gives 8.
     */
    public static int ratioZone(double ratio) {
        if (ratio < 0) return 8;
        return (int) Math.min(8, Math.floor(ratio * 4));
    }

    // --- history, workout view, statistics, special menu ---

    /**
     * Whether notifications of this kind are switched off (F0); then a dialog says so, since the
     * job the caller would start reports only through such a notification.
     */
    public static boolean warnIfNotificationsOff(Activity activity, NotificationChannelKind kind) {
        if (!areNotificationsOff(kind)) return false;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notifications_switched_off)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /**
     * A workout row (fullProjection) at a level of detail: FULL with the data blob, which makes the
     * workout fully loaded; OVERVIEW only its overview; STATS also the series of the data blob,
     * without tracks and per-segment bins (loaded as an overview; only the overview when the blob is
     * unreadable).
     */
    public static Workout workoutFromRow(Cursor cursor, ViewMode mode) {
        Workout wo = new Workout();
        wo.id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        wo.extId = cursor.getString(cursor.getColumnIndexOrThrow("ext_id"));
        wo.lastUpdated = 1000 * cursor.getLong(cursor.getColumnIndexOrThrow("last_update"));
        wo.lastSynced = cursor.getLong(cursor.getColumnIndexOrThrow("last_sync"));
        wo.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0;
        wo.execDate = 1000 * cursor.getLong(cursor.getColumnIndexOrThrow("exec_date"));
        wo.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
        wo.level = cursor.getInt(cursor.getColumnIndexOrThrow("level"));
        wo.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        wo.rating = cursor.getInt(cursor.getColumnIndexOrThrow("hr_avg"));
        wo.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
        int kind = cursor.getInt(cursor.getColumnIndexOrThrow("entry_type"));
        wo.kind = kind > 0 && kind < Workout.Kind.values().length ? Workout.Kind.values()[kind] : Workout.Kind.WORKOUT;
        int column = cursor.getColumnIndexOrThrow("distanceOverride");
        wo.avgHeartRate = cursor.isNull(column) ? null : cursor.getInt(column);
        column = cursor.getColumnIndexOrThrow("inclineOverride");
        wo.maxHeartRate = cursor.isNull(column) ? null : cursor.getInt(column);
        WorkoutJson.fillExtraData(wo, cursor.getString(cursor.getColumnIndexOrThrow("extra_json")));
        String storage = cursor.getString(cursor.getColumnIndexOrThrow("data_storage"));
        wo.compression = storage == null ? WorkoutData.Compression.NONE : WorkoutData.Compression.valueOf(storage);
        String overview = cursor.getString(cursor.getColumnIndexOrThrow("overview_json"));
        String data = null;
        if (mode != ViewMode.OVERVIEW) {
            try {
                byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
                data = blob == null ? null : gunzip(blob);
            } catch (IOException e) {
                Log.w("acme-DAO", "data of workout " + wo.id + " unreadable: " + e);
                if (mode == ViewMode.FULL) return wo;
                mode = ViewMode.OVERVIEW;
            }
        }
        WorkoutJson.loadWorkoutData(wo, data, overview, mode);
        wo.loadState = mode == ViewMode.FULL ? Workout.LoadState.FULL : Workout.LoadState.OVERVIEW;
        return wo;
    }
}
