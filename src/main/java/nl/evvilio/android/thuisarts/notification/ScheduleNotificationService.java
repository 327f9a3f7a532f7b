/*
 * Runs the scheduling pass of the reminder chain. Each start shows one summary notification for
 * due rows in mh_notification that are not yet shown, marks those rows shown, and sets an alarm
 * for the earliest future row. The alarm reaches DisplayNotificationReceiver, whose service
 * displays due reminders and then broadcasts to ScheduleNotificationReceiver, which starts this
 * service again. In this way each pass sets up the next one. The work runs on a background thread,
 * and the service stops itself after one pass.
 */
package nl.evvilio.android.thuisarts.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;

public class ScheduleNotificationService extends Service {
	private NotificationDataSource mNotificationTimeSource;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationTimeSource = new NotificationDataSource(this);
		Log.d(getClass().toString(), "ScheduleNotificationService started");
		
		new Thread(new Runnable() { 
			@Override
			public void run() { 
				Long currentTime = Calendar.getInstance().getTimeInMillis();
				
				// Get any notifications missed during downtime
				Cursor missedReminders = mNotificationTimeSource.getMissedNotifications(currentTime);
				if (missedReminders.getCount() > 0) {
					// Set missed reminders notification
					setNotificationMissedReminders(missedReminders);
					// Store that notifications were shown
					mNotificationTimeSource.setShown(missedReminders, true);
				}
				missedReminders.close();
				
				
				// Select next notification
				Cursor nextReminder = mNotificationTimeSource.getNextReminder(currentTime);
				
				// If any pending notifications
				if (nextReminder.getCount() > 0) {
					// Schedule alarm for next notification
					scheduleNextNotification(nextReminder);
				}
				nextReminder.close();
				
				ScheduleNotificationService.this.stopSelf();
			} 
		}).start();
		return Service.START_NOT_STICKY;
	}
	
	
	
	private void scheduleNextNotification(Cursor nextRemindersCursor) {	
		// A fixed request code together with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so
		// a new alarm replaces the one already set instead of adding another.
		int eventID = 1;
		
		// Get next reminder
		nextRemindersCursor.moveToFirst();
		long timeNextReminder = nextRemindersCursor.getLong(nextRemindersCursor.getColumnIndex("datetime"));
		
		Log.d("Thuisarts.nl", "Scheduling reminder with time " + DateUtils.formatDateTime(this, timeNextReminder, DateUtils.FORMAT_SHOW_TIME) + " and id" + String.valueOf(timeNextReminder));
		
		// Set alarm intent	
		Intent alarmIntent = new Intent(this, DisplayNotificationReceiver.class);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.setAction(DisplayNotificationReceiver.ACTION_DISPLAY_NOTIFICATION);
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, eventID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Schedule alarm
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm goes off.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeNextReminder, pendingAlarm);
	}
	
	private void setNotificationMissedReminders(Cursor cursor) {
		// Get instance of Notification Manager
		NotificationManager notificationManager
        	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Construct and send notification
		Notification notification = NotificationFormatter.createReminderNotification(this, cursor, true, false);
		// The untagged ID 0 is different from the tagged ID that the display service uses, so a
		// missed-reminders summary does not replace the regular reminder notification.
		notificationManager.notify(0, notification);
	}

	@Override
	public void onDestroy() {
		Log.d(getClass().toString(), "ScheduleNotificationService stopped");
		super.onDestroy();
	}
}
