/*
 * Turns each connectivity broadcast into a single connected or not-connected boolean for the
 * listener held in the static field, and ignores the broadcast when no listener is set.
 */
package com.calvatro.allsmsgateway.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Receives connectivity changes and hands them on to the listener NetworkUtil sets
public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Static, so the receiver instance created for each broadcast still reaches the same listener.
     */
    public static ReceiverListener Listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Listener != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network counts as disconnected, and a network that is still connecting
            // counts as connected.
            Listener.onNetworkChange(activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }
    }

    public interface ReceiverListener {
        void onNetworkChange(boolean isConnected);
    }
}
