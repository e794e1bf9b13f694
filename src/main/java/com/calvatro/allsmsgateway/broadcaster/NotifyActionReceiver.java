package com.calvatro.allsmsgateway.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// This class will receive the broadcast data from background service
public class NotifyActionReceiver extends BroadcastReceiver {
    /**
     * Only "action1" stops the service; every action, including unknown ones, still closes the
     * notification shade below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        if (action.equals("action1")) {
            // we will stop thread and application execution
            Intent consoleIntent = new Intent("NotifyData");
            // Both the action and the extra key are "NotifyData"; the listener must match both
            // strings.
            consoleIntent.putExtra("NotifyData", "StopThenUpdateOnlineStatus");

            context.sendBroadcast(consoleIntent);
            Toast.makeText(context, "SMS Gateway Service Stopped!", Toast.LENGTH_SHORT).show();
        }

        // hiding the notification and notification bar
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }
}
