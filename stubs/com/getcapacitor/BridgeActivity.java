// Stand-in for Capacitor's Android bridge (com.getcapacitor): the activity that puts the WebView
// on screen, loads the plugins and opens server.url.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.BackDispatcher;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;
    private BackDispatcher onBackPressedDispatcher;

    /** Called before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBackPressedDispatcher = new BackDispatcher(this, super::onBackPressed);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, CapConfig.loadDefault(this));
        List<Class<?>> classes = new ArrayList<>(initialPlugins);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray listed = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < listed.length(); i++) {
                classes.add(Class.forName(listed.getJSONObject(i).getString("classpath")));
            }
            for (Class<?> c : classes) {
                bridge.addPlugin((Plugin) c.getDeclaredConstructor().newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException("plugins could not be loaded", e);
        }
        // In this stub nothing is loaded when server.url is absent, unlike Capacitor, which falls
        // back to its local app URL.
        if (bridge.getServerUrl() != null) webView.loadUrl(bridge.getServerUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }

    public BackDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
