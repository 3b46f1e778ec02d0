/*
 * Robolectric tests that call the static methods of AndroidLocalNotifications against a freshly
 * built Activity placed in UnityPlayer.currentActivity, then read the results back from the shadow
 * AlarmManager and NotificationManager of that same activity. The schedule helper and fireAll are
 * shared by most tests. Firing the alarms and then idling the main looper lets whatever the alarms
 * trigger post its notifications before any assertion runs. Each test builds its own activity, so
 * it begins with no alarms and no notifications.
 */
package com.alnefen.androidcommon_local.localnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocalNotificationsTest {

	/**
	 * Passed as the last argument of every call; createNotificationSetsWhatIsGiven expects it as
	 * the class of the content intent's component.
	 */
	static final String GAME = Activity.class.getName();
	AlarmManager am;
	NotificationManager nm;

	@Before
	public void setUp() {
		// am and nm are taken from this activity so the shadows inspect the same services the code
		// under test reaches through currentActivity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The delay is 1000 times the id, and the id is in the title and text so a shown notification
	 * can be matched to its id; schedule(3, 0) sets 3000 ms, "Title 3", inexact mode.
	 */
	void schedule(int id, int allowWhileIdle) {
		AndroidLocalNotifications.SetNotification(id, 1000 * id, "Title " + id, "Text " + id, "", 0, 0, 0, "", "", 0,
				allowWhileIdle, GAME);
	}

	/**
	 * Every alarm is fired whatever its trigger time; without the idle, the work the alarms queue
	 * would not run and getActiveNotifications would still be empty.
	 */
	void fireAll() {
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The trigger is checked between before+time and now+time, since the call reads the clock in
	 * between; with before 10000 and time 2000 it must be at least 12000.
	 */
	static void assertAt(long before, long time, ScheduledAlarm alarm) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + time && alarm.getTriggerAtMs() <= System.currentTimeMillis() + time);
	}

	@Test
	public void setNotificationSchedulesEachModeAtNowPlusTime() {
		long before = System.currentTimeMillis();
		schedule(1, 2);
		schedule(2, 1);
		schedule(3, 0);
		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		// Alarms come back in scheduling order, so i 0 is mode 2 (exact and allowed while idle), i
		// 1 is mode 1 (exact) and i 2 is mode 0 (inexact).
		for (int i = 0; i < 3; i++) {
			assertAt(before, 1000 * (i + 1), alarms.get(i));
			assertEquals(i == 0, alarms.get(i).isAllowWhileIdle());
			assertEquals(i == 2 ? -1 : 0, alarms.get(i).getWindowLengthMs()); // -1 inexact, 0 exact
		}
	}

	@Test
	public void setRepeatingNotificationRepeatsFromNowPlusTime() {
		long before = System.currentTimeMillis();
		// Delay 5000 is second and interval 60000 sixth.
		AndroidLocalNotifications.SetRepeatingNotification(1, 5000, "T", "M", "", 60000, 0, 0, 0, "", "", 0, GAME);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertAt(before, 5000, alarm);
		assertEquals(60000, alarm.getIntervalMs());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void createNotificationSetsWhatIsGiven() {
		// The three 1s turn on sound, vibration and lights; the first name gives the large icon
		// and the second the small icon, and the color is ARGB.
		Notification n = AndroidLocalNotifications.createNotification(7, "Title", "Text", "Ticker", 1, 1, 1,
				"android:drawable/star_on", "android:drawable/star_off", 0xFF112233, GAME);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", n.tickerText);
		assertEquals(android.R.drawable.star_off, n.icon);
		assertNotNull(n.getLargeIcon());
		assertEquals(0xFF112233, n.color);
		assertNotNull(n.sound);
		assertArrayEquals(new long[] { 1000, 1000 }, n.vibrate);
		assertEquals(0xFF00FF00, n.ledARGB);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(GAME, shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// The small icon "nosuch" resolves to nothing, so the app icon set here is expected
		// instead; an empty ticker and zero flags give no ticker, sound, vibration or lights.
		UnityPlayer.currentActivity.getApplicationInfo().icon = android.R.drawable.star_on;
		n = AndroidLocalNotifications.createNotification(7, "Title", "Text", "", 0, 0, 0, "", "nosuch", 0, GAME);
		assertEquals(android.R.drawable.star_on, n.icon);
		assertNull(n.tickerText);
		assertNull(n.sound);
		assertNull(n.vibrate);
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
	}

	@Test
	public void receiverShowsEachNotificationUnderItsRequestId() {
		schedule(1, 1);
		// Id 2 is set here, then set again by schedule(2, 1); only two shown, with "Title 2" for
		// id 2, means the later call replaces the earlier one.
		AndroidLocalNotifications.SetNotification(2, 0, "Old", "Old", "", 0, 0, 0, "", "", 0, 1, GAME);
		schedule(2, 1);
		fireAll();
		StatusBarNotification[] shown = nm.getActiveNotifications();
		assertEquals(2, shown.length);
		for (StatusBarNotification s : shown) {
			assertEquals("Title " + s.getId(), s.getNotification().extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Text " + s.getId(), s.getNotification().extras.getString(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void cancelNotificationRemovesOnlyItsAlarm() {
		schedule(1, 1);
		schedule(2, 1);
		AndroidLocalNotifications.CancelNotification(1);
		// Canceling an id that was never scheduled must not throw or touch id 2.
		AndroidLocalNotifications.CancelNotification(99);
		fireAll();
		assertEquals(1, nm.getActiveNotifications().length);
		assertEquals(2, nm.getActiveNotifications()[0].getId());
	}

	@Test
	public void cancelAllClearsTheNotificationsShown() {
		schedule(1, 1);
		fireAll();
		assertEquals(1, nm.getActiveNotifications().length);
		// The alarm is fired first, so there is a shown notification for CancelAll to remove.
		AndroidLocalNotifications.CancelAll();
		assertEquals(0, nm.getActiveNotifications().length);
	}
}
