/*
 * Exercises DeviceApi against the test server from GatewayTestSupport, reading the server's event
 * log to see which route each call reached and in what order. call turns each callback-taking API
 * method into a blocking step, so consecutive calls are strictly ordered. The last test pins how
 * Url picks the server root and which credentials it appends.
 */
package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.allsmsgateway.api.DeviceApi;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.helper.Url;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.session.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest extends GatewayTestSupport {

    /** Makes one DeviceApi call and waits for its callback. */
    private void call(Consumer<Runnable> apiCall) {
        // AtomicBoolean so the flag set by the callback is visible to waitFor's polling.
        AtomicBoolean ran = new AtomicBoolean();
        apiCall.accept(() -> ran.set(true));
        // Blocks until the callback has run.
        waitFor(ran::get);
    }

    @Test
    public void scanLinksThePhone() throws Exception {
        // scan builds its URL from the stored server_url, so the setting must exist before the
        // call.
        new SettingModel(context).addSetting("config", "server_url", serverUrl());
        JSONObject body = new JSONObject().put("device_unique", "scanned-phone").put("code", CODE);
        call(callback -> DeviceApi.scan(context, body, callback));

        assertTrue(new Session(context).isLoggedIn());
        assertTrue(server.events().toString(), server.events().contains("device scanned-phone () linked"));
    }

    @Test
    public void eachCallReachesItsRoute() throws Exception {
        link();
        String id = DeviceHelper.getDeviceId(context);
        JSONObject device = new JSONObject().put("device_unique", id);

        JSONObject online = new JSONObject().put("device_unique", id).put("status", 1);
        // updateOnlineStatus and index each log one event; index takes no callback, so its event
        // is awaited instead.
        call(callback -> DeviceApi.updateOnlineStatus(context, online, callback));
        DeviceApi.index(context);
        waitForEvent("asked whether " + id + " is linked: true");

        // Queuing a message gives messages something to hand out, and limit 1 fetches just that
        // one.
        server.queue("+15550100", "99", "Hi");
        JSONObject fetch = new JSONObject().put("device_unique", id).put("limit", "1");
        call(callback -> DeviceApi.messages(context, fetch, callback));
        JSONObject sms = new JSONObject().put("phone", "+15550111").put("message", "Yes");
        call(callback -> DeviceApi.sendReceiveSmsInfo(context, sms, callback));
        JSONObject ussd = new JSONObject().put("ussd_id", "9").put("response", "Balance 3.00");
        call(callback -> DeviceApi.sendUssdResponse(context, ussd, callback));
        JSONObject feedback = new JSONObject().put("message_id", 1).put("status", "Delivered");
        call(callback -> DeviceApi.sendDeliveryFeedback(context, feedback, callback));
        // subList(1, 8) skips the first logged event and requires the next seven in exactly this
        // order.
        assertEquals(java.util.Arrays.asList(
                "device " + id + " is online",
                "device " + id + " asked whether " + id + " is linked: true",
                "queued 1 to +15550100 on SIM 99: Hi",
                "message 1 handed out to " + id,
                "received SMS {phone=+15550111, message=Yes}",
                "USSD answer for 9: Balance 3.00",
                "feedback for message 1: Delivered"), server.events().subList(1, 8));

        // After disconnect the stored credentials are refused, and the server's error reaches the
        // user as a toast.
        call(callback -> DeviceApi.disconnect(context, device, callback));
        waitForEvent("device " + id + " disconnected");
        DeviceApi.updateOnlineStatus(context, device, () -> { });
        waitFor(() -> "Server couldn't find the authenticated request.".equals(ShadowToast.getTextOfLatestToast()));

        // Linking again gives delete valid credentials.
        link();
        call(callback -> DeviceApi.delete(context, device, callback));
        waitForEvent("device " + id + " deleted");
    }

    @Test
    public void serverRootComesFromSessionElseSettingElseResource() {
        assertEquals("http://localhost:8080", Url.getServerRootUrl(context));
        SettingModel settings = new SettingModel(context);
        settings.addSetting("config", "server_url", "http://gateway.test");
        // With no session the signature, secret_hash and hash parameters are present but empty.
        assertEquals("http://gateway.test/_backend/index.php?route=extension/module/all_sms_gateway/api/device/connect"
                + "&signature=&secret_hash=&hash=", Url.getDeviceConnectUrl(context));

        // The space in "s g" comes out form-encoded as "+".
        new Session(context).loginUser("s g", "sh", "h");
        settings.updateSetting("config", "server_url", "http://other.test");
        assertEquals("http://gateway.test/_backend/index.php?route=extension/module/all_sms_gateway/api/device/messages"
                + "&signature=s+g&secret_hash=sh&hash=h", Url.getMessagesUrl(context));
    }
}
