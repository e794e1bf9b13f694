/*
 * Shows and hides one blocking, non-cancelable progress dialog held in a static field, so hide
 * dismisses whichever dialog show created last.
 */
package com.calvatro.allsmsgateway.helper;

import android.app.ProgressDialog;
import android.content.Context;

public class Loader {
    private static ProgressDialog pDialog;

    public static void show(Context context, String msg) {
        pDialog = new ProgressDialog(context);
        // An empty message falls back to a default wait text.
        if (msg.isEmpty()) {
            pDialog.setMessage("Working.., Please wait!");
        } else {
            pDialog.setMessage(msg);
        }
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public static void hide() {
        pDialog.dismiss();
    }
}
