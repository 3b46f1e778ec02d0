/*
 * Runs the plug-in from system properties, the way a game would: "ids" lists the request ids, and
 * per id "titleN", "textN", "delayN" and an optional "intervalN" pick a one-shot or repeating
 * notification. An optional "cancel" then removes one id. All the alarms left are then fired, each
 * shown notification is printed, and CancelAll runs last.
 */
package com.alnefen.androidcommon_local.localnotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The start: plays a Unity game's part, with Robolectric as Android; the README runs it.
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		String game = Activity.class.getName();
		// "ids" must list at least one integer, since an empty entry fails parseInt; -Dids=1,2
		// schedules two notifications.
		for (String id : System.getProperty("ids", "").split(",")) {
			int requestId = Integer.parseInt(id);
			String title = System.getProperty("title" + id), text = System.getProperty("text" + id);
			// A delay that is missing or not a number becomes 0; a missing interval gives null and
			// so a one-shot notification.
			long delay = Long.getLong("delay" + id, 0);
			Long interval = Long.getLong("interval" + id);
			// Mode 1 is the exact alarm, as the tests show.
			if (interval == null)
				AndroidLocalNotifications.SetNotification(requestId, delay, title, text, "", 0, 0, 0, "", "", 0, 1, game);
			else
				AndroidLocalNotifications.SetRepeatingNotification(requestId, delay, title, text, "", interval, 0, 0, 0,
						"", "", 0, game);
		}
		// This runs after all scheduling, so it can remove any id set above.
		if (Integer.getInteger("cancel") != null)
			AndroidLocalNotifications.CancelNotification(Integer.getInteger("cancel"));

		// Past the longest delay every alarm left is due: let each go off.
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification s : nm.getActiveNotifications())
			System.out.println("shown " + s.getId() + ": " + s.getNotification().extras.get(Notification.EXTRA_TITLE)
					+ " - " + s.getNotification().extras.get(Notification.EXTRA_TEXT));
		// The line printed next should report 0.
		AndroidLocalNotifications.CancelAll();
		System.out.println("after CancelAll, shown: " + nm.getActiveNotifications().length);
	}
}
