package com.goebl.droidlib.mapsforge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Receives DownloadManager's DOWNLOAD_COMPLETE and hands it to {@link MapsFileDownloadFinishedService},
 * which copies the finished map file.
 */
public class MapsFileDownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		JobIntentService.enqueueWork(context, MapsFileDownloadFinishedService.class, 21048, intent);
	}
}
