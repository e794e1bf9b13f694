/*
 * Builds the server endpoint URLs the app calls. getServerRootUrl picks the base address from the
 * logged-in user, then from the stored "config"/"server_url" setting, then from the string
 * resource, and as a side effect refreshes three static credential fields from the session. Every
 * endpoint builder calls it first and then appends a fixed route, some with those credentials as
 * query parameters and some with empty ones, so the static fields must be refreshed before they
 * are read.
 */
package com.calvatro.allsmsgateway.helper;

import android.content.Context;
import android.util.Log;

import com.calvatro.allsmsgateway.R;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Url {
    /**
     * Shared across all callers and written only while a session is logged in; without a session
     * they keep their last values, or null, which string concatenation writes as the text "null".
     */
    private static String SIGNATURE, SECRET_HASH, HASH;

    public static String getServerRootUrl(Context context) {
        Session session = new Session(context);
        if (session.isLoggedIn()) {
            User user = session.getUserDetails();

            try {
                // URL-encoded so characters such as '+', '/' or '=' in the credentials survive as
                // query values; "a+b" becomes "a%2Bb".
                SIGNATURE = URLEncoder.encode(user.getSignature(), "UTF-8");
                SECRET_HASH = URLEncoder.encode(user.getSecretHash(), "UTF-8");
                HASH = URLEncoder.encode(user.getHash(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Falls back to the raw values; UTF-8 is a charset every Java platform must
                // support.
                SIGNATURE = user.getSignature();
                SECRET_HASH = user.getSecretHash();
                HASH = user.getHash();
            }
            // A non-empty server URL saved with the user wins over both fallbacks; an empty one
            // falls through even while logged in, after the credentials are already set.
            if (!user.getServerUrl().isEmpty()) {
                Log.e("ALL_SMS_GATEWAY", "SERVER_URL: " + user.getServerUrl());
                return user.getServerUrl();
            }
        }
        String[] data;
        SettingModel model = new SettingModel(context);
        // Only the third element is used as the URL; a shorter array or a null there falls back to
        // the bundled resource.
        data = model.getSetting("config", "server_url");
        if (data.length > 2 && data[2] != null) {
            Log.e("ALL_SMS_GATEWAY", "SERVER_UR: " + context.getString(R.string.server_url));
            return data[2];
        }

        Log.e("ALL_SMS_GATEWAY", "SERVER_UR: " + context.getString(R.string.server_url));
        // Last resort: the server_url string resource.
        return context.getString(R.string.server_url);
    }

    public static String getPingUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/ping";
        // Ping, login, connect and scan send empty signature, secret_hash and hash parameters, so
        // they do not depend on the static credentials.
        url += "&signature=&secret_hash=&hash=";
        return serverUrl + url;
    }

    public static String getHelpUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        // The help page uses the public route without the _backend prefix and carries no
        // credential parameters.
        String url = "/index.php?route=extension/module/all_sms_gateway/company/help";

        return serverUrl + url;
    }

    public static String getDashboardUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device";
        url += "&signature&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getLoginUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/connect";
        url += "&signature=&secret_hash=&hash=";

        return serverUrl + url;
    }

    public static String getDeviceConnectUrl(Context context) {
        // An alias: device connect and login share one endpoint.
        return getLoginUrl(context);
    }

    public static String getDeviceScanUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/scan";
        url += "&signature=&secret_hash=&hash=";

        return serverUrl + url;
    }

    public static String getDeliveryFeedbackUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/devliveryFeeback";
        // Calling getServerRootUrl first in each builder is what refreshes the credentials read
        // here; moving the concatenation before it would use values from the previous call.
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getDeviceDisConnectUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/disconnect";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getOnlineStatusUpdateUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/updateOnlineStatus";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getDeviceDeleteUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/delete";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getPendingMessagesUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/messages";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getMessagesUrl(Context context) {
        return getPendingMessagesUrl(context);
    }

    public static String getReceiveSmsUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/received";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }

    public static String getUssdResponseUrl(Context context) {
        String serverUrl = getServerRootUrl(context);
        String url = "/_backend/index.php?route=extension/module/all_sms_gateway/api/device/ussdResponse";
        url += "&signature=" + SIGNATURE + "&secret_hash=" + SECRET_HASH + "&hash=" + HASH;

        return serverUrl + url;
    }
}
