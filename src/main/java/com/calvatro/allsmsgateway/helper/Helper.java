/*
 * Static text checks for message bodies, plus a snackbar helper.
 */
package com.calvatro.allsmsgateway.helper;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.calvatro.allsmsgateway.R;

public class Helper {

    /**
     * Keeps at most the first 10 characters and always appends "...", so "HelloWorld!!" becomes
     * "HelloWorld..." and "Hi" becomes "Hi...".
     */
    public static String strLimit(String str) {
        return str.substring(0, Math.min(str.length(), 10)) + "...";
    }

    /**
     * Null counts as Unicode; any char above 127, as in "café", returns true.
     */
    public static boolean isUnicode(String s) {
        if (s == null)
            return true;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127)
                return true;
        }

        return false;
    }

    private void showSnackBar(View view, String message, int color) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        snackbar.show();
    }
}
