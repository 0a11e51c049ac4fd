// Stand-in for Capacitor's Android bridge (com.getcapacitor): the base of a native plugin, with the
// page's event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** The page's own call: the call is kept and resolved with each later event of that name. */
    @PluginMethod
    public void addListener(PluginCall call) {
        synchronized (listeners) {
            listeners.computeIfAbsent(call.getString("eventName", ""), k -> new ArrayList<>()).add(call);
        }
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall c : calls) c.resolve(data);
    }
}
