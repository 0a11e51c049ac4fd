// Stand-in for Capacitor's Android bridge (com.getcapacitor): one call from the page, with its data;
// each outcome goes back to the caller that made it.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {

    private final JSObject data;
    private final BiConsumer<JSObject, String> caller;

    /** caller gets (data, null) for each resolve and (null, message) for a reject. */
    public PluginCall(JSObject data, BiConsumer<JSObject, String> caller) {
        this.data = data != null ? data : new JSObject();
        this.caller = caller;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() {
        caller.accept(null, null);
    }

    public void resolve(JSObject result) {
        caller.accept(result, null);
    }

    public void reject(String message) {
        caller.accept(null, message);
    }
}
