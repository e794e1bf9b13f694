/*
 * Registers a connectivity listener that only logs changes, then checks the current network once
 * and, when offline, broadcasts the same "NotifyData" stop request that the notification action
 * sends.
 */
package com.calvatro.allsmsgateway.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calvatro.allsmsgateway.broadcaster.ConnectionReceiver;

public class NetworkUtil {

    public static void checkConnection(Context context) {
        // Assigning the static field replaces any listener set earlier; each call installs a fresh
        // one.
        ConnectionReceiver.Listener = new ConnectionReceiver.ReceiverListener() {
            @Override
            public void onNetworkChange(boolean isConnected) {
                if (isConnected) {
                    Log.e("ALL_SMS_GATEWAY_INTERNET_CONNECTION_CHANGE", "Connected");
                } else {
                    Log.e("ALL_SMS_GATEWAY_INTERNET_CONNECTION_CHANGE", "Disconnected");
                }
            }
        };

        // manually checking internet connection
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connecting counts as online, so a network that is still coming up does not trigger the
        // stop broadcast.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            // we will stop thread and application execution
            Intent consoleIntent = new Intent("NotifyData");
            consoleIntent.putExtra("NotifyData", "StopThenUpdateOnlineStatus");

            context.sendBroadcast(consoleIntent);
        }
    }
}
