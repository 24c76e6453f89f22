/*
 * Handles the work after a DownloadManager download ends. It resolves the downloaded file's URI
 * and looks up the target path in DownloadDatabase. When a copy is needed it streams the content
 * to that path, then posts a RouteRecord on the EventBus and shows a notification. A missing URI
 * or a DownloadManager exception ends with an IMPORTANT-channel notification. A download absent
 * from the database ends silently. showNotification posts each message separately in the
 * "mapsDownload" group and adds an inbox summary once another message of that group is still
 * showing.
 */
package com.goebl.droidlib.mapsforge;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.log.EventLog;
import app.mapfiles.BaseRecord;
import app.mapfiles.DownloadDatabase;
import app.mapfiles.RouteRecord;
import app.workout.support.NotificationChannelKind;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import i.v.v;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.myworkouts.R;

public class MapsFileDownloadFinishedService extends JobIntentService {

	private static final String TAG = "appdev-MFDFS";

	@Override public void onHandleWork(Intent intent) {

		NotificationChannelKind notificationChannelKind = NotificationChannelKind.MISC;
		// The extra defaults to 0 when missing.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		v.checkNotificationKind(notificationChannelKind);

		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager == null) {
			// getting DownloadManager failed
			return;
		}

		String errorMsg = null;
		Uri localUri = null;
		try {
			// A null URI means the download did not complete; the failure reason is then read from
			// DownloadManager and turned into text for the notification.
			localUri = downloadManager.getUriForDownloadedFile(downloadId);
			if (localUri == null) {
				int reason = downloadErrorReason(downloadManager, downloadId);
				errorMsg = getString(R.string.notification_finished_download_failed, errorMessage(reason));
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getUriForDownloadedFile failed", e);
			errorMsg = getString(R.string.notification_finished_download_failed, "Error in DownloadManager");
		}
		if (errorMsg != null) {
			showNotification(MapsFileDownloadFinishedService.this, errorMsg, NotificationChannelKind.IMPORTANT);
			return;
		}

		// get saveAs file name and delete download entry in the database
		String saveAsFileName;
		// db is assigned only after open succeeds, so the finally block never closes a database
		// that failed to open.
		DownloadDatabase db = null;
		try {
			DownloadDatabase openedDb = new DownloadDatabase(this);
			openedDb.open();
			db = openedDb;

			// A null result means this download id has no row. Nothing is deleted, and the method
			// returns after the database is closed.
			saveAsFileName = db.getDestFile(downloadId);
			if (saveAsFileName != null) {
				String[] args = new String[] { String.valueOf(downloadId) };
				db.database.delete("Download", "_ID=?", args);

				// also delete download entries older than 30 days
				long nowSeconds = System.currentTimeMillis() / 1000;
				long maxAgeSeconds = 30L * 86400; // 30d
				args = new String[] { String.valueOf(nowSeconds - maxAgeSeconds) };
				db.database.delete("Download", "CREATED < ?", args);
			}
		}
		finally {
			if (db != null) {
				db.database.close();
			}
		}

		if (saveAsFileName == null) {
			return;
		}

		// finally copy downloaded map file from Android Download Manager's dir
		// to app's maps dir
		boolean copySucc = v.isOnExternalStorage(this, saveAsFileName);
		if (!copySucc) {

			String from = "copy download localUri=" + localUri + " to destFile=" + saveAsFileName;

			ContentResolver cr = getContentResolver();
			InputStream is = null;
			OutputStream os = null;
			// Copies in 16 KiB chunks until read returns -1 at the end of the stream.
			byte[] b = new byte[16384];
			int r;
			try {
				is = cr.openInputStream(localUri);
				os = new FileOutputStream(saveAsFileName);
				while ((r = is.read(b)) > 0) {
					os.write(b, 0, r);
				}
				// The input is closed and nulled before the source is deleted so the finally block
				// does not close it again. The source is removed only after the whole copy has
				// been written.
				is.close();
				is = null;

				cr.delete(localUri, null, null);
				copySucc = true;
			}
			catch (Exception e) {
				Log.e(TAG, "copy failed with " + e, e);
			}
			finally {
				if (is != null) {
					try { is.close(); }
					catch (Exception e) { /*ignore*/ }
				}
				if (os != null) {
					try { os.close(); }
					catch (Exception e) { /*ignore*/ }
				}
			}
		}
		else {
			copySucc = true;
			String msg = "no copy necessary; localUri=" + localUri + ", destFile=" + saveAsFileName;
		}
		if (copySucc) {
			// Posts the full destination path as the record title on the default EventBus.
			BaseRecord routeRecord = new RouteRecord();
			routeRecord.title = saveAsFileName;
			org.greenrobot.eventbus.EventBus.getDefault().post(routeRecord);

			String niceName;
			// Shows only the file name, so "/maps/alps.map" becomes "alps.map"; on any exception
			// the full path is used.
			try { niceName = new File(saveAsFileName).getName(); }
			catch (Exception e) { niceName = saveAsFileName; }

			String msg = getString(R.string.notification_finished_download_msg, niceName);
			showNotification(MapsFileDownloadFinishedService.this, msg, notificationChannelKind);
		}
	}

	/**
	 * Opens MapsFileManageActivity with OPTION_REFRESH set. Because every notification uses
	 * request code 1901 with FLAG_UPDATE_CURRENT, they share one PendingIntent whose extras are
	 * overwritten.
	 */
	public final PendingIntent pendingIntent(Context ctx) {

		Intent notificationIntent = new Intent(ctx, MapsFileManageActivity.class);
		notificationIntent.putExtra("OPTION_REFRESH", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(ctx, 1901, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns COLUMN_REASON from the first row for this id. It returns ERROR_UNKNOWN when the
	 * query yields no cursor or throws.
	 */
	public final int downloadErrorReason(DownloadManager downloadManager, long downloadId) {

		Cursor cursor = null;
		int errorCode = DownloadManager.ERROR_UNKNOWN;
		try {
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			cursor = downloadManager.query(query);
			if (cursor == null) {
				Log.w(TAG, "download not found");
			}
			else {
				cursor.moveToFirst();
				String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String remoteUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				errorCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

				// On success the cursor is closed here; the isClosed check in finally keeps it
				// from being closed twice.
				cursor.close();
			}
		}
		catch (Exception e) {
			Log.w(TAG, "downloadManager query failed; e=" + e, e);
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return errorCode;
	}

	/**
	 * DownloadManager ERROR_ constants map to their names and 404 gets its own text. Any other
	 * value is printed as an HTTP code, so 503 becomes "HTTP-Code: 503".
	 */
	public final String errorMessage(int reason) {

		String errorMsg;
		switch (reason) {
			case DownloadManager.ERROR_CANNOT_RESUME:
				errorMsg = "CANNOT_RESUME";
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				errorMsg = "DEVICE_NOT_FOUND";
				break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				errorMsg = "FILE_ALREADY_EXISTS";
				break;
			case DownloadManager.ERROR_FILE_ERROR:
				errorMsg = "FILE_ERROR";
				break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				errorMsg = "HTTP_DATA_ERROR";
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				errorMsg = "INSUFFICIENT_SPACE";
				break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				errorMsg = "TOO_MANY_REDIRECTS";
				break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				errorMsg = "UNHANDLED_HTTP_CODE";
				break;
			case DownloadManager.ERROR_UNKNOWN:
				errorMsg = "UNKNOWN";
				break;
			// -- http codes
			case 404:
				errorMsg = "File does not exist";
				break;
			default: {
				errorMsg = "HTTP-Code: " + reason;
				break;
			}
		}
		return errorMsg;
	}

	public final void showNotification(Context ctx, String msg, NotificationChannelKind notificationChannelKind) {

		// IMPORTANT messages are always logged, other channels only when v.areNotificationsOff returns true. Only
		// MISC logs at INFO, everything else at ERROR.
		if (notificationChannelKind == NotificationChannelKind.IMPORTANT || v.areNotificationsOff(notificationChannelKind)) {
			EventLog.Level level = notificationChannelKind == NotificationChannelKind.MISC ? EventLog.Level.INFO : EventLog.Level.ERROR;
			EventLog.DEFAULT.log(level, msg);
		}

		// Logging happens before this check, so the message reaches EventLog even when no manager
		// is available.
		NotificationManager ntfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (ntfMgr == null) {
			Log.e(TAG, "ntfMgr 0");
			return;
		}

		ArrayList<CharSequence> msgs = new ArrayList<>();
		msgs.add(msg);

		boolean isGroupSummary = false;
		// getActiveNotifications needs API 23 or later. On older devices no earlier message is
		// found, and no summary is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The first active "mapsDownload" notification that is not the summary (id 19011) adds
			// its text to msgs. Because of the break, the summary lists the new message plus at
			// most one earlier one.
			for (StatusBarNotification notification : ntfMgr.getActiveNotifications()) {
				if (notification.getId() != 19011) {
					String group = notification.getNotification().getGroup();
					if ("mapsDownload".equalsIgnoreCase(group)) {
						msgs.add(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
						isGroupSummary = true;
						break;
					}
				}
			}
		}

		// The id lies in 0..36862; for 100000 ms it is 100000 − 73726 = 26274.
		int nextId = (int) (System.currentTimeMillis() % 36863L);
		// create single notification for map file download
		String channelId = v.notificationChannelId(this, notificationChannelKind);
		NotificationCompat.Builder ntfBuilder = new NotificationCompat.Builder(ctx, channelId);
		ntfBuilder.setContentTitle(ctx.getString(R.string.notification_finished_download_title));
		ntfBuilder.setContentText(msg);
		ntfBuilder.setGroup("mapsDownload");
		ntfBuilder.setSmallIcon(R.drawable.ic_map_ntf);
		ntfBuilder.setContentIntent(pendingIntent(ctx));
		ntfBuilder.setAutoCancel(true);
		Notification notification = ntfBuilder.build();
		NotificationManagerCompat.from(ctx).notify(nextId, notification);

		// The summary always uses id 19011, so each new summary replaces the previous one in the
		// group.
		if (isGroupSummary) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (CharSequence msgToShow : msgs) {
				style.addLine(msgToShow);
			}
			style.setBigContentTitle(ctx.getString(R.string.notification_finished_download_title));
			style.setSummaryText(null);

			channelId = v.notificationChannelId(this, notificationChannelKind);
			ntfBuilder = new NotificationCompat.Builder(ctx, channelId);
			ntfBuilder.setStyle(style);
			ntfBuilder.setContentTitle(ctx.getString(R.string.notification_finished_download_title));
			ntfBuilder.setContentText(ctx.getString(R.string.notification_finished_download_title));
			ntfBuilder.setSmallIcon(R.drawable.ic_map_ntf);
			ntfBuilder.setGroup("mapsDownload");
			ntfBuilder.setGroupSummary(true);
			ntfBuilder.setContentIntent(pendingIntent(ctx));
			ntfBuilder.setAutoCancel(true);
			notification = ntfBuilder.build();
			NotificationManagerCompat.from(ctx).notify(19011, notification);
		}
	}
}
