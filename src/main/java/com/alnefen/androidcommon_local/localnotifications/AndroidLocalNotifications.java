/*
 * Schedules local notifications for a Unity app through AlarmManager and posts them when the alarm
 * fires. The static entry points build a Notification from the caller's text, icon and flag
 * arguments, then wrap it with its request id in a broadcast PendingIntent aimed back at this
 * receiver and hand that to AlarmManager. When the alarm fires, onReceive unpacks the notification
 * and posts it. The request id ties these together: it is the PendingIntent request code, the
 * posted notification id and the key CancelNotification uses to find the alarm. Every static
 * method reads UnityPlayer.currentActivity, so an activity must be current when they are called.
 */
package com.alnefen.androidcommon_local.localnotifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class AndroidLocalNotifications extends BroadcastReceiver {

	/**
	 * Extra keys shared by createPendingIntentForAlarmManager, which writes them, and onReceive,
	 * which reads them.
	 */
	public static String NOTIFICATION = "notification";
	public static String NOTIFICATION_ID = "notification_id";
	static int counter = 0;

	@SuppressLint("NewApi")
	public  static void SetNotification(int requestID, long time, String titleStr,
			String msgStr, String tickerStr, int sound, int vibration,
			int lights, String largeIcon, String smallIcon, int colourCode,
			int allowWhileIdleBool, String mainClassPath) {
		// time is an offset in milliseconds from now, not an absolute time; for example, time =
		// 60000 fires one minute after the call.
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Notification notification =  createNotification(requestID,titleStr,msgStr,tickerStr,sound,vibration,lights,largeIcon,smallIcon,colourCode,mainClassPath);
		PendingIntent pendingIntent = createPendingIntentForAlarmManager(requestID, notification);

		// Below Android M the flag is ignored and a plain set is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A value of 2 fires exactly even in idle mode, and 1 fires exactly. Any other value
			// uses set, which lets the system defer delivery.
			if (allowWhileIdleBool == 2)
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + time, pendingIntent);
			else if (allowWhileIdleBool == 1)
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
						pendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
		}
	}

	public static void SetRepeatingNotification(int requestID, long time, String titleStr, String msgStr, String tickerStr,
											 long timeInterval, int sound, int vibration, int lights, String largeIcon, String smallIcon,
												int colourCode, String mainclasspath) {

		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context. ALARM_SERVICE);
		Notification notification =  createNotification(requestID,titleStr,msgStr,tickerStr,sound,vibration,lights,largeIcon,smallIcon,colourCode,mainclasspath);
		PendingIntent pendingIntent = createPendingIntentForAlarmManager(requestID, notification);
		// The first alarm fires at now + time and then every timeInterval ms; for example, time =
		// 0 and timeInterval = 86400000 fire now and then daily. A reused request id matches the
		// same PendingIntent, so the new schedule replaces the old one.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, timeInterval, pendingIntent);
	}

	@SuppressWarnings("deprecation")
	public static Notification createNotification(int uniqueID, String titleStr, String msgStr, String tickerStr,
										   int sound, int vibration, int lights, String largeIcon, String smallIcon,
										   int color, String mainclasspath) {

		Context context = UnityPlayer.currentActivity.getBaseContext();
		Resources res = context.getResources();

		try {
			Class.forName(mainclasspath);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Tapping the notification opens the current activity's class. Using uniqueID as the
		// request code gives each notification its own content intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueID,
				new Intent(context, UnityPlayer.currentActivity.getClass()), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
				.setAutoCancel(true) // clear the action on click
				.setContentTitle(titleStr)
				.setContentText(msgStr);

		// setColor only takes effect from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setColor(color);

		if (tickerStr != null && tickerStr.length() > 0)
			builder.setTicker(tickerStr);

		// A notification without a valid small icon can't be posted, so the app's icon is the default.
		builder.setSmallIcon(context.getApplicationInfo().icon);
		if (smallIcon != null && smallIcon.length() > 0) {
			// getIdentifier returns 0 for an unknown name, which leaves the app-icon default in
			// place.
			int smallIconId = res.getIdentifier(smallIcon, "drawable", context.getPackageName());
			if (smallIconId != 0)
				builder.setSmallIcon(smallIconId);
		}

		if (largeIcon != null && largeIcon.length() > 0) {
			Bitmap bmp = BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "drawable", context.getPackageName()));
			builder.setLargeIcon(bmp);
		}

		// Sound, vibration and lights are each applied only when their argument is exactly 1.
		if (sound == 1)
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if (vibration == 1)
			builder.setVibrate(new long[] { 1000, 1000 });

		// Blinks green, 3000 ms on and 3000 ms off.
		if (lights == 1)
			builder.setLights(Color.GREEN, 3000, 3000);

		return builder.build();
	}
	
	static PendingIntent createPendingIntentForAlarmManager(int requestId, Notification notification)
	{
		Activity activity = UnityPlayer.currentActivity;
        Intent notificationIntent = new Intent(activity, AndroidLocalNotifications.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT; // a rescheduled id carries its new notification
        // Extras don't count when PendingIntents are matched, so a lookup with the same id and
        // component finds the scheduled intent.
        notificationIntent.putExtra(NOTIFICATION_ID, requestId);
        if (notification != null)
        {
        	notificationIntent.putExtra(NOTIFICATION, notification);
        } 
        else
        {
        	// Only look up an existing intent; returns null if none was scheduled
        	flag = PendingIntent.FLAG_NO_CREATE;
        }
        return PendingIntent.getBroadcast(activity, requestId, notificationIntent, flag);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification travels as a Parcelable inside the alarm's intent.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Each notification is posted under its request id, so one doesn't replace another.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
	}

	public static void CancelNotification(int requestId) {
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntentForAlarmManager(requestId, null);
		if(pendingIntent != null) {
			// Removes the scheduled alarm
			am.cancel(pendingIntent);
			// Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup for this id
			// return null.
			pendingIntent.cancel();

		}
	}

	/**
	 * Removes only notifications already posted. Alarms still scheduled keep firing unless
	 * CancelNotification is called for their ids.
	 */
	public static void CancelAll() {
		NotificationManager notificationManager =
				(NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
