/*
 * Wraps one Volley request queue in a process-wide singleton and turns Volley failures into short
 * user-facing messages. getInstance creates the single instance on first use; later calls return
 * it and ignore their context. The queue is built lazily from the application context, and
 * addToRequestQueue hands requests to it. ajaxError is static and needs no instance: it walks an
 * ordered chain of type and cause checks and returns the text of the first match.
 */
package com.calvatro.allsmsgateway.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Request {
    private static Request instance;
    private RequestQueue requestQueue;
    private Context ctx;

    private Request(Context context) {
        ctx = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized Request getInstance(Context context) {
        // Synchronized so two threads calling at once cannot each create an instance.
        if (instance == null) {
            instance = new Request(context);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        getRequestQueue().add(req);
    }

    public static String getContentType() {
        return "application/json";
    }

    // Custom methods
    public static String ajaxError(VolleyError error, Context ctx) {
        String errorMsg = null;
        // Checked before NetworkError because Volley's NoConnectionError is a subclass of it;
        // reversing the order would skip the online/offline distinction below.
        if (error instanceof NoConnectionError) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            // If the device itself has a network, the failure is blamed on the server side.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                // notify user you are online but something might wrong on the server side.
                errorMsg = "Server is not connected to internet.";
            } else {
                errorMsg = "Your device is not connected to internet.";
            }
        } else if (error instanceof NetworkError || error.getCause() instanceof ConnectException) {
            // A null getCause() makes every cause test false, so errors without a cause are
            // classified by their type alone.
            errorMsg = "Your device is not connected to internet.";
        } else if (error.getCause() instanceof MalformedURLException) {
            errorMsg = "Bad Request.";
        } else if (error instanceof ParseError || error.getCause() instanceof IllegalStateException || error.getCause() instanceof JSONException || error.getCause() instanceof XmlPullParserException) {
            errorMsg = "Parse Error (because of invalid json or xml).";
        } else if (error.getCause() instanceof OutOfMemoryError) {
            errorMsg = "Out Of Memory Error.";
        } else if (error instanceof AuthFailureError) {
            errorMsg = "Server couldn't find the authenticated request.";
        } else if (error instanceof ServerError || error.getCause() instanceof ServerError) {
            NetworkResponse response = error.networkResponse;
            // A body is parsed as JSON: "message" wins over "errorMsg", and a JSON body with
            // neither is returned whole; non-JSON text keeps the default set just below.
            if (response != null && response.data != null) {
                String vError = new String(response.data);
                errorMsg = "No response from server. Check for your internet connection.";

                // Prefer the message of a JSON error body, keep the default otherwise
                try {
                    JSONObject data = new JSONObject(vError);
                    if (data.has("message")) {
                        // For a body {"message":"Invalid hash"} this returns "Invalid hash".
                        errorMsg = data.getString("message");
                    } else if (data.has("errorMsg")) {
                        errorMsg = data.getString("errorMsg");
                    } else {
                        errorMsg = data.toString();
                    }
                } catch (JSONException e) {
                }
            } else {
                errorMsg = error.getMessage();
                if (errorMsg == null) {
                    errorMsg = "No response from server. Check for your internet connection.";
                } else {
                    // Without a body, only the text after the first colon is kept: "ServerError:
                    // a:b" becomes " a:b", leading space included; text with no colon is returned
                    // unchanged.
                    String[] parts = errorMsg.split(":", 2);
                    if (parts.length > 1) {
                        errorMsg = parts[1];
                    }
                }
            }
        } else if (error instanceof TimeoutError || error.getCause() instanceof SocketTimeoutException || error.getCause() instanceof ConnectTimeoutException || error.getCause() instanceof SocketException) {
            // Timeout and socket causes are tested only after the server-error branch, so a
            // ServerError wrapping such a cause still reports server text.
            errorMsg = "Connection timeout error";
        } else {
            // Reached by any VolleyError that matches none of the checks above.
            errorMsg = "An unknown error occurred.";
        }

        return errorMsg;
    }
}
