/*
 * Answers connectivity questions from a context that init stores once, so worker threads can ask
 * without passing one in.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for the cache. The callers run on background threads and pass no Context,
 * so the application context is recorded once by init (AndromoActivity and AudioService do it).
 */
final class NetworkState {

    /**
     * volatile so that a context set by init on one thread is seen by callers on other threads.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context is kept rather than the one passed in, so an activity handed to
        // init is not held here.
        appContext = context.getApplicationContext();
    }

    /** True while the device has a connected network. False before init. */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads may start only on a connected Wi-Fi network. */
    static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        // Before init, both public checks return false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
