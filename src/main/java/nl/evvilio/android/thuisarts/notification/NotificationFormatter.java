package nl.evvilio.android.thuisarts.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.SplashScreen;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;

/**
 * Builds reminder notifications. As a receiver, it clears the remembered lines when the user
 * dismisses a notification.
 */
public class NotificationFormatter extends BroadcastReceiver {
	public static final String ACTION_NOTIFICATION_CANCELED = "nl.evvilio.android.thuisarts.notification.ACTION_NOTIFICATION_CANCELED";
	
	/**
	 * Replaced on every createReminderNotification call; getReminderTextFromCursor depends on it
	 * being set first.
	 */
	private static HandledDataSource mNotificationDescSource;
	/**
	 * Static, so lines build up across calls within one process and are lost when the process
	 * ends. Access goes through the synchronized static methods below.
	 */
	private static List<String> pastMessages = new ArrayList<String>();
	
	public static synchronized Notification createReminderNotification(Context context, Cursor notifications, boolean missed, boolean rememberPastMessages) {
		// Initialise data source
		mNotificationDescSource = new HandledDataSource(DatabaseHelper.getInstance(context), "medicatieherinnering", "_id", null, null);
		
		// A missed summary reports only its own rows, not the lines of the reminder on screen.
		if (missed) {
			clearPastMessages();
		}
		
		// Variable setting
		notifications.moveToFirst();
		// Counts lines still on screen plus new rows. For example, 2 remembered plus 1 new gives
		// 3, which selects the inbox layout.
		int numReminders = pastMessages.size() + notifications.getCount();
		
		// Format strings
		String title = getNotificationTitle(notifications, missed, context);
		// For a regular reminder the title carries the reminder text or count, and the content
		// text is only the app name.
		String text = context.getString(R.string.app_name_actionbar);
		if (missed) {
			text = getReminderTextFromCursor(notifications, context);
		}
		
		// Set notification sound
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				
		// Build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		   .setContentTitle(title)
		   .setContentText(text)
		   .setSound(soundUri);
		
		// Set activity triggered by notification
		Intent resultIntent = new Intent(context, SplashScreen.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// to the splash screen.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		builder.setContentIntent(resultPendingIntent);
		
		// Build notification (with inbox style if multiple reminders pending)
		if (numReminders > 1) {
			Log.d("Thuisarts.nl", "Formatting notification for multi-layout (n:" + numReminders + " past:" + pastMessages.size() + " remember:" + rememberPastMessages + ")");
			
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(title);
			
			// Starts at the first row, because the cursor was moved there above and the title code
			// leaves it there.
			while (!notifications.isAfterLast()) {
				// Add description line to reminder summary notification
				pastMessages.add(getReminderTextFromCursor(notifications, context));
				notifications.moveToNext();
			}
			// Earlier lines come first and the new rows follow, in cursor order.
			for (String message : pastMessages) {
				inboxStyle.addLine(message);
			}
			
			builder.setStyle(inboxStyle);
		} else {
			Log.d("Thuisarts.nl", "Formatting notification for single-layout (n:" + numReminders + " past:" + pastMessages.size() + " remember:" + rememberPastMessages + ")");
			// Remembered so that a following notification can list this reminder as well.
			pastMessages.add(getReminderTextFromCursor(notifications, context));
		}
		
		// Missed summaries do not remember lines and wipe the history, so the next reminder starts
		// from an empty list.
		if (rememberPastMessages) {
			// Set intent to clear past_messages array when notification is dismissed by the user
			Intent intent = new Intent();
			intent.setAction(ACTION_NOTIFICATION_CANCELED);
			// The intent carries only the action, so it reaches whatever receiver is registered
			// for ACTION_NOTIFICATION_CANCELED.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			builder.setDeleteIntent(pi);
		} else {
			// Clear the notification history
			clearPastMessages();
		}
		
		return builder.build();
	}
	
	// Clear pastMessages list
	public static synchronized void clearPastMessages() {
		pastMessages.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		clearPastMessages();
		
	}
		
	/**
	 * Generate notification title for the quantity and text of pending reminders
	 * @return title as a string
	 */
	private static String getNotificationTitle(Cursor notifications, boolean missed, Context context) {
		Log.d(NotificationFormatter.class.toString(), "Creating a notification (status 'missed' is " + String.valueOf(missed) + ")");
		// Evaluated before the new rows are added to pastMessages, so it matches numReminders in
		// the caller.
		int numReminders = pastMessages.size() + notifications.getCount();
		String title;
		
		// If only one active notification, use reminder text as title
		if (numReminders == 1 && !missed) {
			notifications.moveToFirst();
			title = getReminderTextFromCursor(notifications, context);
		} else {
			title = String.valueOf(numReminders);
			
			if (missed)
				title += " " + context.getString(R.string.missed);
			
			title += " " + context.getResources().getQuantityString(R.plurals.medication_reminder, numReminders);
		}
		return title;
	}
	
	/**
	 * Format short reminder title from cursor
	 * @param notification Cursor representing notification, positioned correctly
	 * @param context
	 * @return Time, reminder name and reminder postfix
	 */
	private static String getReminderTextFromCursor(Cursor notification, Context context) {
		// Get reminder time from notification cursor
		int colIndexReminderId = notification.getColumnIndex("medicatieherinnering_id");
		int colIndexDatetime = notification.getColumnIndex("datetime");
		
		// Shows only the time of day, formatted by DateUtils for the device's settings.
		String timeString = DateUtils.formatDateTime(context, notification.getLong(colIndexDatetime), DateUtils.FORMAT_SHOW_TIME);
				
		// Get reminder text from the reminder record
		long reminderId = notification.getLong(colIndexReminderId);
		Cursor descCursor = mNotificationDescSource.getRecord(reminderId);
		int colIndexText = descCursor.getColumnIndex("naam");
		String reminderText = descCursor.getString(colIndexText);
		String postFix = context.getString(R.string.take);
		descCursor.close();
		
		return timeString + " " + reminderText + " " + postFix;
	}
}
