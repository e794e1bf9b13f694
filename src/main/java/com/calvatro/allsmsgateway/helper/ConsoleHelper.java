package com.calvatro.allsmsgateway.helper;

import android.content.Context;
import android.content.Intent;

/**
 * This class, will bridge the main activity thread and background service thread using broadcast
 * Here, we will transfer data from background thread to main activity thread.
 */

public class ConsoleHelper {

    /**
     * The intent action and the extra key are both "ConsoleData", so a receiver must register for
     * that action and read that key.
     */
    public static void broadcast(Context context, String data) {
        Intent consoleIntent = new Intent("ConsoleData");
        consoleIntent.putExtra("ConsoleData", data);

        context.sendBroadcast(consoleIntent);
    }
}
