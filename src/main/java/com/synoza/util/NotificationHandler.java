/*
 * Shows a local notification after a delay, using WorkManager. enqueueDelayed schedules a one-time
 * run of this worker with the title, text, landing page and id in its input Data, tagged so that
 * cancelWork can drop every pending run with that tag. doWork reads those keys and posts a
 * notification whose tap opens WebViewActivity with the id and landing page.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.WebViewActivity;

import de.appdialog.dbvc.R;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {
	public NotificationHandler(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}
		
	public static void cancelWork(String tag) {
		WorkManager.getInstance().cancelAllWorkByTag(tag);
	}

	public static void enqueueDelayed(long delayMilliseconds, Data data, String tag) {
		OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(NotificationHandler.class)
				.setInitialDelay(delayMilliseconds, TimeUnit.MILLISECONDS).addTag(tag)
				.setInputData(data).build();
		WorkManager.getInstance().enqueue(otwr);
	}
	
	private void showNotification(String title, String text, String landingPage, int id) {
		Intent resultIntent = new Intent(getApplicationContext(), WebViewActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP brings
		// an existing WebViewActivity forward by closing the activities above it.
		resultIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.putExtra(AppConstants.EXTRA_ID, id);
		resultIntent.putExtra(AppConstants.BUNDLE_LANDINGPAGE, landingPage);
		resultIntent.putExtra(AppConstants.BUNDLE_LANDINGPAGE_FG, landingPage);

		// Keeps the low 28 bits of the time as the request code; distinct codes keep
		// PendingIntents separate, so FLAG_UPDATE_CURRENT doesn't overwrite the extras of an
		// earlier notification.
		int requestId = (int) (System.currentTimeMillis() & 0xfffffff);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestId,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists leaves it unchanged, so this can run for
			// every notification.
			NotificationChannel notificationChannel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
			Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
		}

		// getIdentifier returns 0 when noti_icon doesn't exist, which selects R.mipmap.icon below.
		int iconId = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default")
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(iconId > 0 ? iconId : R.mipmap.icon)
				.setAutoCancel(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));

		if (notificationManager != null) {
			// Posting with an id that is already shown replaces that notification.
			notificationManager.notify(id, builder.build());
		}
	}
	
	@NonNull
	@Override
	public Result doWork() {
		// A missing id reads as 0, and missing strings come back as null.
		showNotification(getInputData().getString(AppConstants.EXTRA_TITLE), getInputData().getString(AppConstants.EXTRA_TEXT),
				getInputData().getString(AppConstants.EXTRA_LANDINGPAGE), getInputData().getInt(AppConstants.EXTRA_ID,0));

        return Result.success();
	}

}
