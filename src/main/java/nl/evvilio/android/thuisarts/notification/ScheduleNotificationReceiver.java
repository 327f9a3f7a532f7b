package nl.evvilio.android.thuisarts.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles boot, app-availability and explicit schedule requests. Every path except the skipped one
 * starts ScheduleNotificationService.
 */
public class ScheduleNotificationReceiver extends BroadcastReceiver {
	public static final String ACTION_SCHEDULE_NOTIFICATION = "nl.evvilio.android.thuisarts.notification.ACTION_SCHEDULE_NOTIFICATION";
	/**
	 * Static, so the flag only lasts as long as the process.
	 */
	private static boolean mInstalledOnInternalMemory = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Once BOOT_COMPLETED has been received in this process, the
		// external-applications-available broadcast no longer triggers scheduling
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Set flag that app is installed on the primary storage
			mInstalledOnInternalMemory = true;
		} else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
				&& mInstalledOnInternalMemory) {
			return;
		}
		
		// Start service
		Intent i = new Intent(context, ScheduleNotificationService.class);
        // The original action is forwarded to the service.
        i.setAction(action);
        context.startService(i);
	}

}
