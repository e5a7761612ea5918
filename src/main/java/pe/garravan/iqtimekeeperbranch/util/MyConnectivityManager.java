/*
 * Tells whether the device can use the network now, through the deprecated NetworkInfo API that
 * the suppression covers.
 */
package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyConnectivityManager {

    /** True when the active network is a connected Wi-Fi or mobile one. */
    @SuppressWarnings("deprecation")
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service or no active network gives false instead of a null dereference; a
        // connected network of another type, such as Ethernet, also gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
