package nl.evvilio.android.thuisarts.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

/**
 * Shows the notification for the latest due reminder time, then asks for the next alarm to be
 * scheduled.
 */
public class DisplayNotificationService extends Service {
	private static final String NOTIFICATION_TAG = "nl.evvilio.android.thuisarts.notification.reminder";
	/**
	 * With a fixed tag and id, each reminder notification replaces the previous one instead of
	 * stacking. NotificationFormatter keeps the earlier lines.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(getClass().toString(), "DisplayNotificationService started");
		
		// Database work runs off the main thread, and the thread stops the service when it is
		// done.
		new Thread(new Runnable() { 
			@Override
			public void run() { 
				NotificationDataSource notificationTimeSource;
				Cursor pastNotifications, displayReminders;
				notificationTimeSource = new NotificationDataSource(DisplayNotificationService.this);
				
				// Get notifications that are due and not shown yet
				Long currentTime = Calendar.getInstance().getTimeInMillis();
				// Rows come newest first, so the first row is the latest due time. Older unshown
				// rows stay unmarked here, and the scheduling broadcast below leads to them being
				// reported as missed.
				pastNotifications = notificationTimeSource.getNotificationFromAlarm(currentTime);
				
				// If any due notifications pending, display them
				if (pastNotifications.moveToFirst()) {
					int timeIndex = pastNotifications.getColumnIndex("datetime");
					// Get all reminders at the datetime of the latest due notification
					displayReminders = notificationTimeSource.getRemindersByTime(pastNotifications.getLong(timeIndex));
					// Display notification for these reminders
					sendNotification(displayReminders);
					// Marked after sending, so a later run does not show these rows again.
					notificationTimeSource.setShown(displayReminders, true);
					displayReminders.close();
				}
				pastNotifications.close();
				
				
				// Select next notification & send intent to schedule alarm for it
				Intent i = new Intent(DisplayNotificationService.this, ScheduleNotificationReceiver.class);
		        i.setAction(ScheduleNotificationReceiver.ACTION_SCHEDULE_NOTIFICATION);
		        // Sent even when nothing was due, so the next alarm is always set up again.
		        sendBroadcast(i);
				
				// Stop service
				DisplayNotificationService.this.stopSelf();
			} 
		}).start();

		// The service is not restarted if killed; rescheduling depends on the broadcast above.
		return Service.START_NOT_STICKY;
	}
	
	private void sendNotification(Cursor displayReminders) {
		// Get instance of Notification Manager
		NotificationManager notificationManager
        	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Construct and send notification
		Notification notification = NotificationFormatter.createReminderNotification(this, displayReminders, false, true);
		notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy() {
		Log.d(getClass().toString(), "DisplayNotificationService stopped");
		super.onDestroy();
	}
}
