/*
 * Sends this phone's requests to a remote gateway server as JSON over Volley, and reacts to the
 * replies with log lines and toasts. Each public static method builds one JsonObjectRequest for a
 * URL taken from Url, queues it on the shared queue from Request.getInstance, and returns at once,
 * so the outcome arrives later in the listeners. Except for index, each method takes a body and a
 * Runnable from the caller, and the Runnable runs only from the success listener, so the caller
 * learns of success but never of failure. connect and scan also store credentials from the reply
 * in a Session, and this happens before their callback runs.
 */
package com.calvatro.allsmsgateway.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Request;
import com.calvatro.allsmsgateway.helper.Url;
import com.calvatro.allsmsgateway.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static request methods only; no instance is created, and each call builds and queues
 * its own request.
 */
public class DeviceApi {

    private static Url theUrl = new Url();
    /**
     * Names of the three fields read from the "data" object of a connect or scan reply, passed to
     * Session.loginUser in the order signature, secret hash, hash.
     */
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_SECRET_HASH = "secret_hash";
    private static final String KEY_HASH = "hash";

    /**
     * Posts the device id to the dashboard URL and only logs the "linked" value from the reply.
     * There is no callback, so nothing in the app changes on success, and a failure is shown as a
     * toast.
     */
    public static void index(final Context context){

        JSONObject jsonBody = new JSONObject();
        try {
            // The body carries this phone's id, as every other call does.
            jsonBody.put("device_unique", DeviceHelper.getDeviceId(context));

        } catch (JSONException e) {
            // If the id cannot be put, the error is logged and the request below is still sent,
            // with a body that lacks device_unique.
            e.printStackTrace();
            Log.e("TAG", "HOME PAGE: ERROR IN JSON OBJECT!");
        }

        // Url.getDashboardUrl is called again when the request is built, so the logged URL matches
        // the one sent only if both calls return the same value.
        Log.e("TAG", "HOME PAGE URL: "+Url.getDashboardUrl(context));

        // The method is given explicitly here. The later methods use the four-argument Volley
        // constructor, which picks POST when the body is non-null and GET when it is null.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                Url.getDashboardUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without a "data" object, or without "linked" inside it,
                            // lands in the catch below and is only logged.
                            JSONObject dataObj = response.getJSONObject("data");
                            Log.e("TAG", "HOME PAGE: Success"+dataObj.getString("linked"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("TAG", "HOME PAGE: ERROR IN JSON OBJECT!");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Request.ajaxError turns the Volley failure into the text shown to the
                        // user, and the same string is logged; every error listener in this class
                        // follows this pattern except scan's.
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }
        );

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Posts a body from the caller to the device connect URL. On success it stores the returned
     * credentials in the session, runs the callback, then toasts the server's message. On a
     * network or HTTP error only a toast and a log line follow, and the callback is not run.
     */
    public static void connect(final Context context, final JSONObject jsonBody, final Runnable callback){


        // Declared final so the anonymous listener below can capture it; it is used only when a
        // successful reply arrives.
        final Session session = new Session(context);


        // With a non-null body Volley sends this as POST; a null body would make it a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getDeviceConnectUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject dataObj = response.getJSONObject("data");

                            // All three getString calls must succeed before loginUser runs. If any
                            // key is missing, the JSONException skips both the login and the
                            // callback, so a partial set of credentials is never passed to the
                            // session.
                            session.loginUser(
                                    dataObj.getString(KEY_SIGNATURE),
                                    dataObj.getString(KEY_SECRET_HASH),
                                    dataObj.getString(KEY_HASH)
                            );
                            // Runs after the credentials are stored, so the callback can rely on
                            // the session holding them. It runs before "message" is read, so a
                            // reply without "message" still runs the callback and then only logs
                            // the exception instead of showing a toast.
                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", "Device connected");

                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces Volley's default header map with one holding only the Content-Type from
                // Request.getContentType(); every method below uses the same override.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Same flow as connect, but posts to the device scan URL. On success it stores the same three
     * credentials from "data" and runs the callback, so both routes fill the session the same way.
     */
    public static void scan(final Context context, final JSONObject jsonBody, final Runnable callback){

        // Captured by the success listener, as in connect.
        final Session session = new Session(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getDeviceScanUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject dataObj = response.getJSONObject("data");

                            // A reply missing any of the three keys stops here, so the session is
                            // not written and the callback does not run.
                            session.loginUser(
                                    dataObj.getString(KEY_SIGNATURE),
                                    dataObj.getString(KEY_SECRET_HASH),
                                    dataObj.getString(KEY_HASH)
                            );

                            // Runs after loginUser for the same reason as in connect.
                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", "Device connected");
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        // Unlike the other error listeners, this one logs the raw VolleyError
                        // text, while the user still sees the message from ajaxError.
                        Log.e("ALL_SMS_GATEWAY_ERROR", error.toString());
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Posts the body to the disconnect URL. On success it runs the callback and shows the server's
     * message. The reply's "data" is not read and no Session is used here.
     */
    public static void disconnect(final Context context, final JSONObject jsonBody, final Runnable callback){

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getDeviceDisConnectUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Runs before any field of the reply is read, so the callback fires
                            // for any successful reply that Volley parsed as a JSON object, even
                            // one without "message".
                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            // "message" is read a second time here. If it were missing, the catch
                            // would already have been reached at the log line above, and no toast
                            // appears.
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the callback is not run; only the toast and the log line
                        // report it.
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Posts the body to the online status URL. The callback, the log line and the toast follow in
     * the same order as in disconnect.
     */
    public static void updateOnlineStatus(final Context context, final JSONObject jsonBody, final Runnable callback){
        // Logs the target URL before sending; Url.getOnlineStatusUpdateUrl is called again when
        // the request is built.
        Log.e("ALL_SMS_GATEWAY_SUCCESS_URL", Url.getOnlineStatusUpdateUrl(context));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getOnlineStatusUpdateUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed status update only shows a toast and logs; the callback is not
                        // run, so a caller that waits on it sees no change.
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Posts the body to the device delete URL with the same success and error handling as
     * disconnect; no Session is used here.
     */
    public static void delete(final Context context, final JSONObject jsonBody, final Runnable callback){

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getDeviceDeleteUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // The callback runs first, then the message is logged and shown, as in
                            // the other calls that do not read "data".
                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }




    /**
     * Posts the body to the messages URL. On success it runs the callback and logs the "data"
     * array, but the array is not passed to the callback or kept anywhere.
     */
    public static void messages(final Context context, final JSONObject jsonBody, final Runnable callback){

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getMessagesUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            callback.run();
                            // If "data" is absent or is not an array, the catch is reached after
                            // the callback has already run, and no toast is shown.
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getJSONArray("data").toString());
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Reports an SMS delivery status to the server. The body must be non-null, because it is read
     * here before the request is built.
     */
    public static void sendDeliveryFeedback(final Context context, JSONObject jsonBody, final Runnable callback) {

        try {
            // Read only for this log line. A body without "status" is logged as an error below,
            // and the report is still sent as it is.
            Log.e("ALL_SMS_GATEWAY", "Sending delivery report. SMS Status: "+jsonBody.get("status"));
        } catch (JSONException e) {
            Log.e("ALL_SMS_GATEWAY", "Error in getting data from Json Object while Sending delivery report. Error messsage: "+e.getMessage());
        }

        // The body is passed unchanged, so whatever the caller put in it goes to the server,
        // including a body with no status.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getDeliveryFeedbackUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Posts information about a received SMS to the receive URL. On success the callback runs
     * before the server's message is logged and shown; on failure only a toast and a log line
     * follow.
     */
    public static void sendReceiveSmsInfo(final Context context, JSONObject jsonBody, final Runnable callback) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getReceiveSmsUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Runs for any reply that Volley parsed as a JSON object, whatever the
                            // reply contains.
                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Posts the body to the USSD response URL with the same success and failure handling as
     * sendReceiveSmsInfo. The callback signals only that a successful reply came back.
     */
    public static void sendUssdResponse(final Context context, JSONObject jsonBody, final Runnable callback) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Url.getUssdResponseUrl(context),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            callback.run();
                            Log.e("ALL_SMS_GATEWAY_SUCCESS", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("ALL_SMS_GATEWAY_ERROR", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = Request.ajaxError(error, context);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        Log.e("ALL_SMS_GATEWAY_ERROR", errorMsg);
                    }
                }){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the Content-Type header is sent; no other header, such as a session value,
                // is added to this request.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", Request.getContentType());
                return headers;
            }

        };

        // Access the RequestQueue through your singleton class.
        Request.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
}
