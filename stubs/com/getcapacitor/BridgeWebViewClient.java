// Stand-in for Capacitor's Android bridge (com.getcapacitor): the WebView's client.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {
    }
}
