/*
 * Runs one workout export in the background. onHandleWork reads the workout id, format and
 * destination flags from the intent extras, loads the workout, and hands off to a format-specific
 * export method that writes a file and reports it in an ExportOutcome. The export methods read the
 * workout, shareAfterExport and useDirPicker fields, which onHandleWork sets first; those flags
 * choose the target directory. After the export, a failure posts a result notification. A share
 * request posts a notification whose tap opens a share chooser. A picked directory gets a copy of
 * the file through the Storage Access Framework, followed by a result notification. A successful
 * export with neither flag set posts nothing and leaves the file in the public Downloads
 * directory.
 */
package com.goebl.myworkouts.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.data.ColorPreset;
import app.data.Workout;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.ant.plugin.PluginResult;
import app.workout.support.NotificationChannelKind;

import app.device.DeviceInfo;
import app.fit.export.FitExporter;
import app.fit.export.FitToCsvConverter;
import app.export.GpxExporter;
import app.export.TextExporter;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import i.v.v;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;

import org.myworkouts.R;

public class ExportWorkoutJobIntentService extends JobIntentService {


    /**
     * Result of one export method. A fresh instance has succeeded false and null file and
     * mimeType, so any path that returns without setting succeeded is reported as a failure by
     * onHandleWork.
     */
    public static class ExportOutcome {
        public String mimeType;
        public File file;
        public boolean succeeded;

    }

    /**
     * Set in onHandleWork before any export method runs; baseFileName, the exporters and the
     * notification texts all dereference it.
     */
    public Workout workout;
    /**
     * When either this or useDirPicker is set, output goes through v.exportFile instead of
     * Downloads; this flag also adds the share notification.
     */
    public boolean shareAfterExport;
    /**
     * Also makes onHandleWork copy the exported file into the folder named by the PARAM_EXPORT_DIR
     * extra.
     */
    public boolean useDirPicker;
    /**
     * Heading of every notification this service posts; refreshed at the start of each job.
     */
    public String title;


    @Override
    public void onHandleWork(final Intent intent) {
        String.valueOf(intent.getExtras());
        title = getString(R.string.ntf_title_export_workout);
        // -1 is used when the extra is absent.
        final long workoutId = intent.getLongExtra("PARAM_WORKOUT_ID", -1);
        this.workout = new WorkoutDao(getContentResolver()).findById(workoutId, true);

        final String expFmt = intent.getStringExtra("PARAM_EXPORT_FORMAT");
        // Defaults to true when the extra is absent, and is passed to every exporter as
        // bestTrackOnly.
        final boolean expBest = intent.getBooleanExtra("PARAM_EXPORT_BEST_TRACK", true);
        this.shareAfterExport = intent.getBooleanExtra("PARAM_EXPORT_DEST", false);
        this.useDirPicker = intent.getBooleanExtra("PARAM_EXPORT_PICK_DIR", false);

        ExportOutcome eo = null;
        try {
            // A null format string makes the switch throw NullPointerException, which the catch
            // below logs; eo then stays null and the failure notification is posted.
            switch (expFmt) {
                case "FIT":
                    eo = exportFit(expBest, false);
                    break;
                case "MWO_CSV":
                    eo = exportCsv(expBest);
                    break;
                case "FIT_CSV":
                    eo = exportFitCsv(expBest);
                    break;
                case "GPX_WORKOUT":
                    // The two GPX variants differ only in the workoutParts value handed to
                    // GpxExporter.
                    eo = exportGpx(4095, expBest);
                    break;
                case "GPX_TRACK":
                    eo = exportGpx(3947, expBest);
                    break;
                // An unknown format ends the job with only a log entry and no notification.
                default:
                    Log.w("mwo-ExpWoJob", "unknown expFmt " + expFmt);
                    return;
            }
        } catch (Exception e) {
            Log.e("mwo-ExpWoJob", "failed with e=" + e, e);
        }

        // Base for notification ids and PendingIntent request codes in both branches below.
        long startTime = System.currentTimeMillis();

        if (eo == null || !eo.succeeded) {
            final String name = getString(R.string.export_workout_failed);
            final PluginResult pr = buildFailureResult(name);
            postResultNotification(this, startTime, pr);
            return;
        }

        if (this.shareAfterExport) {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The authority must match a FileProvider the app declares, and eo.file must lie
            // within its configured paths, or getUriForFile throws IllegalArgumentException.
            final Uri fileUri = FileProvider.getUriForFile(this, "org.myworkouts.fileprovider", eo.file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            sendIntent.setType(eo.mimeType);
            // The grants let the receiving app open the content URI without needing storage
            // permission of its own.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Intent shareIntent = Intent.createChooser(sendIntent, this.getString(R.string.share_via));

            final PluginResult pr = new PluginResult();

            // The chooser is started from a notification rather than from an activity, so it needs
            // its own task.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pr.description = this.title;
            pr.name = getString(R.string.export_workout_P1_succeeded_share, workout.title(20));
            pr.intent = shareIntent;
            // Example: startTime 0x12345 masked with 0x8fff gives 0x0345 = 837, so the request
            // code is 838.
            int intId = (int) (startTime & 0x8fff);
            int reqCode = intId + 1;
            PendingIntent pendingSendIntent = PendingIntent.getActivity(this, reqCode, pr.intent, 0);
            final NotificationChannelKind chKind = NotificationChannelKind.IMPORTANT;
            final String chanId = v.notificationChannelId(this, chKind);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, chanId);
            builder.setSmallIcon(R.drawable.ic_download); // status bar
            builder.setContentTitle(pr.description);
            builder.setContentText(pr.name);
            builder.setContentIntent(pendingSendIntent);
            final NotificationCompat.BigTextStyle sty = new NotificationCompat.BigTextStyle();
            sty.bigText(pr.name);
            builder.setStyle(sty);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setPriority(Notification.PRIORITY_LOW);
            builder.setColor(this.getResources().getColor(R.color.colorAccent));
            final Notification notification = builder.build();
            final NotificationManagerCompat numgr = NotificationManagerCompat.from(this);
            numgr.notify(intId, notification);
            // a following result notification must not reuse this id
            startTime++;
        }

        // Runs after the share block when both flags are set, so one file can be shared and copied
        // in the same job.
        if (this.useDirPicker) {
            final String destDir = intent.getStringExtra("PARAM_EXPORT_DIR");
            final String failed = getString(R.string.export_workout_failed) + "\n" + getString(R.string.export_workout_failed_pickdir_invalid);
            // A null result or a non-directory fails the copy with the invalid-folder message.
            final DocumentFile destFolder = v.pickedFolder(this, destDir);
            PluginResult pr = null;

            if (destFolder == null || !destFolder.isDirectory()) {
                Log.w("mwo-ExpWoJob", "destDir not a directory or 0");
                pr = buildFailureResult(failed);
            }
            else {
                final String mimeType = eo.mimeType;
                final String name = eo.file.getName();
                // create the new document inside the picked tree
                final DocumentFile treeFolder = destFolder;
                Uri newDocUri = null;
                try {
                    // createDocument can return null or throw when the provider refuses; either
                    // way newDocUri stays null and the failure branch runs. The provider may also
                    // change the requested display name, which is why the success text reads the
                    // name back from newDestFile.
                    newDocUri = DocumentsContract.createDocument(this.getContentResolver(), treeFolder.getUri(), mimeType, name);
                } catch (Exception ignored) {
                }
                final DocumentFile newDestFile = newDocUri != null ? DocumentFile.fromSingleUri(this, newDocUri) : null;
                if (newDestFile != null) {
                    try (final OutputStream os = this.getContentResolver().openOutputStream(newDestFile.getUri())) {
                        try (final FileInputStream in = new FileInputStream(eo.file)) {
                            // Copies in 4 KiB chunks; read returns -1 at end of file, which ends
                            // the loop.
                            final byte[] buf = new byte[4 * 1024];
                            int count;
                            while ((count = in.read(buf)) > 0) {
                                os.write(buf, 0, count);
                            }
                        }

                        String dstDirName = "(error)";
                        try {
                            dstDirName = destFolder.getName();
                        } catch (Exception ignored) {
                        }
                        pr = new PluginResult();
                        pr.success = true;
                        pr.description = this.title;
                        String newFileName = newDestFile.getName();
                        pr.name = getString(R.string.export_workout_P1_to_file_P2_succeeded, workout.title(20), newFileName, dstDirName);
                        pr.intent = null;
                    } catch (Exception e) {
                        Log.w("mwo-ExpWoJob", "copying file failed e=" + e.getLocalizedMessage(), e);
                        pr = buildFailureResult(failed);
                    }
                }
                else {
                    Log.w("mwo-ExpWoJob", "createFile returns 0");
                    pr = buildFailureResult(failed);
                }
            }

            postResultNotification(this, startTime, pr);
        }
    }

    /**
     * Derived only from the workout's execution date, so repeated exports of one workout in one
     * format resolve to the same file name.
     */
    public final String baseFileName() {
        Date acDate = new Date(workout.execDate);
        return "myWorkouts-" + v.fileNameDate(acDate);
    }

    /**
     * Shared or picked exports go through v.exportFile, which may return null; all others go to
     * the public Downloads directory. Callers treat null as a failed export. exportFit repeats
     * this choice inline because its temporary file also goes through v.exportFile.
     */
    public final File getExportFile(final String fileName) {
        final boolean useSdcard = this.shareAfterExport || this.useDirPicker;
        final File f;
        if (useSdcard) {
            f = v.exportFile(this, fileName);
        }
        else {
            f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        }
        return f;
    }

    /**
     * Failure result with the job title as heading and name as the notification text.
     */
    public final PluginResult buildFailureResult(final String name) {
        final PluginResult pr;
        // build failure result
        pr = new PluginResult();
        pr.name = name;
        pr.success = false;
        pr.description = this.title;
        return pr;
    }

    /**
     * Writes the workout as FIT together with its type preset from findByAbbr, or a blank
     * ColorPreset if none matches. isTemp switches to a .fit-tmp name in the v.exportFile
     * location; exportFitCsv uses that as its intermediate file.
     */
    public final ExportOutcome exportFit(final boolean bestTrackOnly, final boolean isTemp) {
        final ColorPreset wType = this.findByAbbr(workout.type);
        final ColorPreset wTypeOrNew = wType != null ? wType : new ColorPreset();

        final ExportOutcome eo = new ExportOutcome();
        final String ext = isTemp ? ".fit-tmp" : ".fit";
        final String fileName = baseFileName() + ext;
        final File file;
        if (isTemp || this.shareAfterExport || this.useDirPicker) {
            file = v.exportFile(this, fileName);
        }
        else {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        }

        if (file == null) {
            eo.succeeded = false;
            return eo;
        }
        try {
            // The installed package's versionCode goes into the exporter along with the other
            // constructor values.
            final FitExporter exporter = new FitExporter(DeviceInfo.getPackageInfo2(this).versionCode, 4095, bestTrackOnly);
            exporter.writeFit(this.workout, wTypeOrNew, file);

            eo.file = file;
            // Set only after writeFit returns, so a thrown exception leaves file null and
            // succeeded false.
            eo.mimeType = "application/octet-stream";
            eo.succeeded = true;
        } catch (Exception e) {
            Log.w("mwo-ExpWoJob", "unable to write file " + file + "; e=" + e, e);
        }

        return eo;
    }

    /**
     * Two-step export: a temporary FIT file from exportFit, then FitToCsvConverter writes a .csv
     * in the getExportFile location. The interim file is deleted once conversion succeeds. If the
     * FIT step fails, its outcome is returned unchanged.
     */
    public final ExportOutcome exportFitCsv(final boolean bestTrackOnly) {
        final ExportOutcome ret;
        final ExportOutcome eo = this.exportFit(bestTrackOnly, true);

        if (eo.succeeded) {
            final File fitFile = eo.file;
            ret = new ExportOutcome();

            final String fileName = baseFileName() + ".csv";
            final File file = getExportFile(fileName);

            if (file == null) {
                ret.succeeded = false;
            }
            else {
                try {
                    fitFile.getAbsolutePath();
                    final FitToCsvConverter converter = new FitToCsvConverter();
                    converter.convertToCsv(fitFile, file);

                    ret.file = file;
                    ret.mimeType = "text/csv";
                    // A failed delete is only logged; the CSV still counts as exported.
                    if (!fitFile.delete()) {
                        Log.w("mwo-ExpWoJob", "unable to delete interim fit file: " + fitFile.getAbsolutePath());
                    }
                    ret.succeeded = true;
                } catch (Exception e) {
                    Log.w("mwo-ExpWoJob", "unable to write file " + file + "; e=" + e, e);
                }
            }
        }
        else {
            ret = eo;
        }

        return ret;
    }

    /**
     * mimeType is set before the file exists, so a failed outcome carries it too, but onHandleWork
     * reads mimeType only on success.
     */
    public final ExportOutcome exportGpx(final int workoutParts, final boolean bestTrackOnly) {
        final ExportOutcome ret = new ExportOutcome();
        ret.mimeType = "application/gpx+xml";

        final String fileExt = ".gpx";
        final String fileName = baseFileName() + fileExt;
        final File file = this.getExportFile(fileName);

        if (file == null) {
            ret.succeeded = false;
        }
        else {
            try {
                // GPX takes the versionName string, whereas exportFit uses the numeric
                // versionCode.
                final String swVersion = DeviceInfo.getPackageInfo2(this).versionName;
                final GpxExporter gpxExporter = new GpxExporter(swVersion, workoutParts, bestTrackOnly);
                gpxExporter.exportFile(workout, file);
                ret.file = file;
                ret.succeeded = true;
            } catch (Exception e) {
                Log.w("mwo-ExpWoJob", "unable to write file " + file + "; e=" + e, e);
            }
        }

        return ret;
    }

    /**
     * Unlike exportFit, the type preset is looked up only after an export file is available; a
     * missing preset becomes a blank ColorPreset.
     */
    public final ExportOutcome exportCsv(final boolean BestTrackOnly) {
        final ExportOutcome ret = new ExportOutcome();
        ret.mimeType = "text/csv";

        final String fileExt = ".csv";
        final String fileName = baseFileName() + fileExt;
        final File file = this.getExportFile(fileName);

        if (file == null) {
            ret.succeeded = false;
            return ret;
        }

        final ColorPreset wType = this.findByAbbr(workout.type);
        final ColorPreset wTypeOrNew = wType != null ? wType : new ColorPreset();

        try {
            final TextExporter exp = new TextExporter();
            exp.export(this.workout, wTypeOrNew, file, BestTrackOnly);

            ret.file = file;
            ret.succeeded = true;
        } catch (Exception e) {
            Log.w("mwo-ExpWoJob", "unable to write file " + file + "; e=" + e, e);
        }

        return ret;
    }

    /**
     * Returns null for an abbreviation rejected by v.isEmpty or with no matching row. If several rows
     * match, the first one is used.
     */
    public ColorPreset findByAbbr(final String abbr) {
        ColorPreset ret = null;
        final ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = null;

        if (!v.isEmpty(abbr)) {
            try {
                // abbr is bound as a selection argument rather than spliced into the clause.
                cursor = contentResolver.query(WorkoutProvider.WoTypes.contentUri, WorkoutProvider.WoTypes.projection, "abbr=?", new String[]{abbr}, null);
                if (cursor != null && cursor.moveToNext()) {
                    ret = v.workoutTypeFromRow(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Posts an auto-cancelling result notification; a tap launches result.intent if one is set,
     * and otherwise does nothing. ctx supplies the PendingIntent, resources and manager, while the
     * channel id and builder use this service.
     */
    public final void postResultNotification(final Context ctx, final long startTime, final PluginResult result) {
        // Same mask as in onHandleWork, giving ids in 0..36863; the request code is one above the id.
        int notificationId = (int) (startTime & 0x8fff);
        int reqCode = notificationId + 1;
        final PendingIntent pendingReturnIntent;
        if (result.intent != null) {
            pendingReturnIntent = PendingIntent.getActivity(ctx, reqCode, result.intent, 0);
        }
        else {
            pendingReturnIntent = null;
        }

        final NotificationChannelKind chKind = NotificationChannelKind.IMPORTANT;
        final String chanId = v.notificationChannelId(this, chKind);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, chanId);

        builder.setSmallIcon(R.drawable.ic_download); // status bar
        builder.setContentTitle(result.description); // main title
        builder.setContentText(result.name); // 2nd line
        builder.setContentIntent(pendingReturnIntent);
        final NotificationCompat.BigTextStyle bst = new NotificationCompat.BigTextStyle();
        bst.bigText(result.name);
        builder.setStyle(bst);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setColor(ctx.getResources().getColor(R.color.colorAccent));
        final Notification notification = builder.build();
        final NotificationManagerCompat nMgr = NotificationManagerCompat.from(ctx);
        nMgr.notify(notificationId, notification);
    }


}
