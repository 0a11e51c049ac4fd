// Stand-in for Capacitor's Android bridge (com.getcapacitor): holds the WebView, the config and the
// loaded plugins, and carries the page's calls to the plugin methods.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final CapConfig config;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, WebView webView, CapConfig config) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
    }

    void addPlugin(Plugin plugin) {
        plugin.setBridge(this);
        plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerUrl() {
        return config.getServerUrl();
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * A call from the page: the plugin is found by its @CapacitorPlugin name and the method by its
     * name among the @PluginMethod methods. caller gets each outcome of the call.
     */
    public void callPluginMethod(String pluginName, String methodName, JSObject data,
                                 BiConsumer<JSObject, String> caller) {
        PluginCall call = new PluginCall(data, caller);
        Plugin plugin = plugins.get(pluginName);
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                    try {
                        m.invoke(plugin, call);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    return;
                }
            }
        }
        call.reject("not implemented: " + pluginName + "." + methodName);
    }
}
