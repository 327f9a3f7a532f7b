package nl.evvilio.android.thuisarts.general;

import android.util.SparseArray;

/**
 * Connection settings of the content web service. Here they point at the stand-in content service
 * on this machine; the system properties thuisarts.service.url and thuisarts.service.key override
 * the defaults.
 */
public class GlobalAppSettings {

    /**
     * Index 0: endpoint URL; 4/5: basic-auth user and password (null: none sent); 8: HTTP method;
     * 11: HMAC key shared with the service.
     */
    public static SparseArray<String> getServerConnectInfo() {
        SparseArray<String> info = new SparseArray<String>();
        info.put(0, System.getProperty("thuisarts.service.url", "http://localhost:8765/"));
        info.put(4, null);
        info.put(5, null);
        info.put(8, "POST");
        info.put(11, System.getProperty("thuisarts.service.key", "thuisarts-standin-key"));
        return info;
    }
}
