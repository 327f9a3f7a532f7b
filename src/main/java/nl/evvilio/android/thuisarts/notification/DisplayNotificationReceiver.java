/*
 * Relays the display-reminder broadcast to DisplayNotificationService and copies the incoming
 * action onto the service intent.
 */
package nl.evvilio.android.thuisarts.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DisplayNotificationReceiver extends BroadcastReceiver {
	public static final String ACTION_DISPLAY_NOTIFICATION = "nl.evvilio.android.thuisarts.notification.ACTION_DISPLAY_NOTIFICATION";
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Start the notification service
        Intent i = new Intent(context, DisplayNotificationService.class);
        // Pass along original action information
        i.setAction(intent.getAction());
        // The receiver returns at once, and the service does its database work on its own thread.
        context.startService(i);
	}

}
