package nl.evvilio.android.thuisarts.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the phone's dialer with a number filled in; the user still presses call.
 */
public class PhoneDialer {

    public static void callNumber(Context context, String number) {
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(PhoneDialer.class.toString(), "No dialer available", e);
        }
    }
}
