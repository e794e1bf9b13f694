/*
 * Checks the stored session before anything else and skips straight to MainActivity when it
 * reports a login. Otherwise it shows the form, with the URL field prefilled from the server_url
 * string resource. Connect trims both fields and saves the URL as the config/server_url setting.
 * It then builds a JSON body with the phone's id, model and code and passes it to
 * DeviceApi.connect, whose callback opens MainActivity.
 */
package com.calvatro.allsmsgateway;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvatro.allsmsgateway.api.DeviceApi;
import com.calvatro.allsmsgateway.helper.DeviceHelper;
import com.calvatro.allsmsgateway.model.SettingModel;
import com.calvatro.allsmsgateway.session.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen: links the phone to the gateway server with a connection code. A phone already
 * linked goes straight on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText serverUrl;
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so a linked phone never inflates the form, and the return
        // leaves serverUrl and code unset.
        if (new Session(getApplicationContext()).isLoggedIn()) {
            openMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        serverUrl = findViewById(R.id.server_url);
        serverUrl.setText(getString(R.string.server_url));
        code = findViewById(R.id.code);

        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
    }

    private void connect() {
        String url = serverUrl.getText().toString().trim();
        String connectionCode = code.getText().toString().trim();
        // Trimming first means a field holding only spaces counts as empty, so nothing is stored
        // and no request goes out.
        if (url.isEmpty() || connectionCode.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Enter the server URL and the connection code", Toast.LENGTH_LONG).show();
            return;
        }

        // The server URL is kept as a setting, so Url builds every request on it.
        SettingModel settingModel = new SettingModel(getApplicationContext());
        // When updateSetting reports 0, addSetting stores the value instead, so a single call path
        // covers both the first and a repeated connect.
        if (settingModel.updateSetting("config", "server_url", url) == 0) {
            settingModel.addSetting("config", "server_url", url);
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("device_unique", DeviceHelper.getDeviceId(getApplicationContext()));
            jsonBody.put("device_name", DeviceHelper.getModel());
            jsonBody.put("code", connectionCode);
        } catch (JSONException e) {
            Log.e("ALL_SMS_GATEWAY_ERROR", "LOGIN PAGE: ERROR IN JSON REQUEST OBJECT " + e.getMessage());
            return;
        }

        // MainActivity opens only when DeviceApi runs this Runnable; until then the form stays on
        // screen.
        DeviceApi.connect(this, jsonBody, new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        });
    }

    private void openMainActivity() {
        // finish() removes the login screen from the back stack, so Back from MainActivity does
        // not return to the form.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
