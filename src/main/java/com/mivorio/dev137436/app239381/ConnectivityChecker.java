package com.mivorio.dev137436.app239381;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The platform's connectivity state, read through the running application, as the callers have no
 * context to hand.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo network = manager().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Downloads wait for a connection that is not metered.
     */
    static boolean canDownload() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
