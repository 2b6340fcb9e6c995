/*
 * Shows a status-bar notification when an alarm broadcast arrives, unless the app is running. The
 * intent's extras supply the notification tag, the title, the text and the package whose launch
 * activity a tap opens.
 */
package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * While true, alarms are dropped without any notification.
	 */
	public static boolean mAppRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mAppRunning) {
			return;
		}
		String todokey = intent.getStringExtra("todokey");
		String message = intent.getStringExtra("message");
		String desc = intent.getStringExtra("desc");
		String pkg = intent.getStringExtra("package");

		// The request code is 0 and the flag is FLAG_UPDATE_CURRENT, so an equal launch intent
		// reuses one PendingIntent.
		Intent entry = context.getPackageManager().getLaunchIntentForPackage(pkg);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, entry, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setTicker(message)
			.setContentTitle(message)
			.setContentText(desc)
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(todokey, 0, notification);
	}
}
