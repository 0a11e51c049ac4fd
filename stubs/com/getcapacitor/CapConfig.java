// Stand-in for Capacitor's Android bridge (com.getcapacitor): reads assets/capacitor.config.json.
package com.getcapacitor;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CapConfig {

    private final String serverUrl;

    private CapConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Only server.url is read in this stub, while Capacitor's CapConfig reads many more settings.
     */
    public static CapConfig loadDefault(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("server");
            return new CapConfig(server != null && server.has("url") ? server.getString("url") : null);
        } catch (Exception e) {
            return new CapConfig(null);
        }
    }

    /** server.url, or null when the config has none. */
    public String getServerUrl() {
        return serverUrl;
    }
}
