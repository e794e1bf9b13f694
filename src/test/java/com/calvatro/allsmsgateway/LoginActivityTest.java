package com.calvatro.allsmsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calvatro.allsmsgateway.helper.User;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends GatewayTestSupport {

    private LoginActivity connectWith(String url, String code) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("http://localhost:8080", ((TextView) activity.findViewById(R.id.server_url)).getText().toString());
        ((TextView) activity.findViewById(R.id.server_url)).setText(url);
        ((TextView) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.connect).performClick();
        return activity;
    }

    @Test
    public void rightCodeLinksThePhoneAndOpensMain() {
        connectWith(serverUrl() + "/old", "WRONG");
        waitFor(() -> "Invalid connection code.".equals(ShadowToast.getTextOfLatestToast()));
        LoginActivity activity = connectWith(serverUrl(), CODE);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        User user = new Session(context).getUserDetails();
        assertEquals(serverUrl(), user.getServerUrl());
        assertEquals(32, user.getSignature().length());
        assertEquals(32, user.getSecretHash().length());
        assertEquals(32, user.getHash().length());
        assertTrue(server.events().toString(), server.events().get(0).endsWith("linked"));
        assertEquals(serverUrl(), new SettingModel(context).getSetting("config", "server_url")[2]);
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndStoresNothing() {
        connectWith(serverUrl(), "WRONG");
        waitFor(() -> "Invalid connection code.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new Session(context).isLoggedIn());
    }

    @Test
    public void emptyFieldSendsNothing() throws InterruptedException {
        LoginActivity activity = connectWith(serverUrl(), " ");
        assertEquals("Enter the server URL and the connection code", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.events().isEmpty());
        assertEquals(0, new SettingModel(context).getSetting("config", "server_url").length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkedPhoneGoesStraightToMain() throws Exception {
        link();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
