/*
 * Turns each connectivity broadcast into a pair of flags, one for Wi-Fi and one for mobile data,
 * and hands them to every listener in a static set. Listeners register and unregister through the
 * static methods, so the set is shared by all receiver instances.
 */
package nl.evvilio.android.thuisarts.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * BroadcastReceiver that listens for changes in connectivity status (Wifi and Mobile)
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * A HashSet, so a listener added twice is notified once and the call order is unspecified.
     */
    private static Set<OnConnectivityChangedListener> mListeners = new HashSet<OnConnectivityChangedListener>();

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


        // Both flags come from the one active network, so at most one is true; no active network,
        // a network not yet connected, or another type such as Ethernet gives false for both.
        boolean wifiConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        boolean mobileConnected = activeNetwork !=  null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

        //callback
        callback(wifiConnected, mobileConnected);
    }

    private void callback(boolean wifiIsOn, boolean mobileIsOn) {
        for (OnConnectivityChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onConnectivityChanged(wifiIsOn,mobileIsOn);
            }
        }
    }

    public static void addListener(OnConnectivityChangedListener listener) {
        mListeners.add(listener);
    }

    public static void removeListener(OnConnectivityChangedListener listener) {
        mListeners.remove(listener);
    }

    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean wifiIsOn, boolean mobileIsOn);
    }

}
