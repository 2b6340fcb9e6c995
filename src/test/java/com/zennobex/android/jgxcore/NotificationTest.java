/*
 * Checks local notifications scheduled through JNIApp, reading alarms back from Robolectric's
 * shadow AlarmManager and matching each one to its key by a category on its saved intent. The
 * first test schedules alarms, replaces one, cancels some, and reloads the rest through a new
 * LocalPushNotification. The second test fires an alarm's PendingIntent and expects a notification
 * only after the window has lost focus.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private static ShadowAlarmManager alarms(MainActivity a) {
		return shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first alarm whose intent carries key as a category, or null when none does; the
	 * check after cancelLocal relies on that null.
	 */
	private static ScheduledAlarm alarm(MainActivity a, String key) {
		for (ScheduledAlarm s : alarms(a).getScheduledAlarms())
			if (shadowOf(s.operation).getSavedIntent().hasCategory(key))
				return s;
		return null;
	}

	/**
	 * Allows 2000 ms because the app reads the clock a little after the test takes now.
	 */
	private static void near(long expected, ScheduledAlarm s) {
		assertTrue(expected + " ~ " + s.triggerAtTime, Math.abs(expected - s.triggerAtTime) < 2000);
	}

	@Test
	public void scheduleCancelAndKeepAcrossRestart() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		long now = System.currentTimeMillis();
		// The date goes in as java.util.Date's own fields, with the year counted from 1900 and the
		// month counted from 0. The alarm is then expected at d.getTime(), so scheduleLocalByDate
		// must read the fields the same way.
		Date d = new Date(now + 60000);
		app.scheduleLocalByDate(d.getYear(), d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds(),
				"daily", "Gift", "Open", "u1");
		app.scheduleLocalByInterval(300, "energy", "Full", "Play", "u2");
		// A negative interval still schedules an alarm. The check below expects it at about now,
		// and a trigger at now - 5000 would miss the 2000 ms tolerance.
		app.scheduleLocalByInterval(-5, "now", "Now", "Go", "u3");
		assertEquals(3, alarms(a).getScheduledAlarms().size());
		near(d.getTime(), alarm(a, "daily"));
		near(now + 300000, alarm(a, "energy"));
		near(now, alarm(a, "now"));
		// The message and userdata extras carry the third and fifth arguments.
		Intent i = shadowOf(alarm(a, "energy").operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
		assertEquals("Full", i.getStringExtra("message"));
		assertEquals("u2", i.getStringExtra("userdata"));

		// the same key again replaces its alarm
		app.scheduleLocalByInterval(600, "energy", "Full", "Play", "u2");
		// Three alarms remain, not four, so the second call replaced the earlier "energy" alarm.
		assertEquals(3, alarms(a).getScheduledAlarms().size());
		near(System.currentTimeMillis() + 600000, alarm(a, "energy"));

		app.cancelLocal("energy");
		// Cancelling a key that was never scheduled leaves the other alarms alone and does not
		// throw.
		app.cancelLocal("unknown");
		assertNull(alarm(a, "energy"));
		assertEquals(2, alarms(a).getScheduledAlarms().size());
		// A fresh instance on the same activity finds the two remaining entries, so scheduled
		// entries are stored outside the instance and survive a restart.
		LocalPushNotification restarted = new LocalPushNotification(a);
		assertEquals(2, restarted.mNotifications.size());
		assertEquals("Gift", restarted.mNotifications.get("daily").mMessage);
		assertEquals("u3", restarted.mNotifications.get("now").mUserData);

		// Clears both the alarms and the stored entries.
		app.cancelAllLocal();
		assertEquals(0, alarms(a).getScheduledAlarms().size());
		assertEquals(0, new LocalPushNotification(a).mNotifications.size());
	}

	@Test
	public void alarmNotifiesOnlyWhileTheAppIsNotInFront() throws Exception {
		MainActivity a = TestApp.start();
		a.mMainApp.scheduleLocalByInterval(60, "energy", "Energy full", "Come back", "u");
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		ScheduledAlarm s = alarm(a, "energy");
		// The activity still has window focus from TestApp.start, so this delivery posts nothing.
		s.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());

		a.onWindowFocusChanged(false);
		s.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The title comes from the third argument and the text from the fourth.
		assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(a.getApplicationInfo().icon, n.getSmallIcon().getResId());
		// Tapping the notification opens MainActivity as a launcher start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
