/*
 * Keeps a login session in a private SharedPreferences file. loginUser stores the server URL from
 * the settings table, three credential strings and an expiry one week ahead. isLoggedIn and
 * getUserDetails read these back and treat the session as valid only before that expiry.
 * logoutUser wipes the file and opens LoginActivity. One editor is created per instance and shared
 * by the write methods, each of which commits synchronously.
 */
package com.calvatro.allsmsgateway.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvatro.allsmsgateway.LoginActivity;
import com.calvatro.allsmsgateway.helper.User;
import com.calvatro.allsmsgateway.model.SettingModel;

import java.util.Date;

public class Session {
    private SharedPreferences sPreferences;
    private SharedPreferences.Editor sessionEditor;
    private Context context;

    /**
     * This is the name of the preferences file; the other keys name entries inside it. KEY_EMPTY
     * is the default returned for a missing string.
     */
    private static final String KEY_SESSION = "allsmsgatewayexsession";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_SECRET_HASH = "secret_hash";
    private static final String KEY_HASH = "hash";
    private static final String KEY_EXPIRES = "allsmsgatewayexpirekey";
    private static final String KEY_EMPTY = "";

    public Session(Context context){
        this.context = context;
        sPreferences = context.getSharedPreferences(KEY_SESSION, Context.MODE_PRIVATE);
        sessionEditor = sPreferences.edit();
    }

    public void loginUser(String signature, String secretHash, String hash){
        SettingModel sm = new SettingModel(context);
        String[] setting = sm.getSetting("config","server_url");

        // The server URL is taken from the third element only when the array has at least three
        // elements and that element is non-null. Otherwise any URL already stored stays in place.
        if(setting.length>2){
            if (setting[2]!=null) {
                sessionEditor.putString(KEY_SERVER_URL, setting[2]);
            }
        }

        sessionEditor.putString(KEY_SIGNATURE, signature);
        sessionEditor.putString(KEY_SECRET_HASH, secretHash);
        sessionEditor.putString(KEY_HASH, hash);

        Date currentTime = new Date();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, computed as a long because of the L suffix.
        long week = 7 * 24 * 60 * 60 * 1000L; // 7 days
        long futureTime = currentTime.getTime() + week;

        sessionEditor.putLong(KEY_EXPIRES, futureTime);

        // commit writes synchronously, so an isLoggedIn call made straight afterwards sees the new
        // expiry.
        sessionEditor.commit();
    }

    public boolean isLoggedIn(){
        Date currentTime = new Date();

        long time = sPreferences.getLong(KEY_EXPIRES, 0l);
        // A value of 0 means no expiry is stored, as after logoutUser clears the file. The session
        // is valid only strictly before the expiry, so an expiry equal to the current time gives
        // false.
        if(time == 0l)return false;
        Date futureTime = new Date(time);

        return currentTime.before(futureTime);
    }

    public User getUserDetails(){
        // Callers get null rather than a User when the session has expired.
        if(!isLoggedIn())return null;

        User user = new User();
        user.setServerUrl(sPreferences.getString(KEY_SERVER_URL, KEY_EMPTY));
        user.setSignature(sPreferences.getString(KEY_SIGNATURE, KEY_EMPTY));
        user.setSecretHash(sPreferences.getString(KEY_SECRET_HASH, KEY_EMPTY));
        user.setHash(sPreferences.getString(KEY_HASH, KEY_EMPTY));
        Date expirationTime = new Date(sPreferences.getLong(KEY_EXPIRES, 0l));
        user.setExpiryDate(expirationTime);

        return user;
    }

    public void logoutUser(Runnable callback){
        // clear removes every key in this file, including the expiry, so isLoggedIn returns false
        // afterwards.
        sessionEditor.clear();
        sessionEditor.commit();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is required when startActivity is called from a context that is not an
        // Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callback.run();
    }
}
