/*
 * Extends Capacitor's web view client to remove MainActivity's splash once a real page has
 * finished loading, and to answer HTTP authentication challenges with a native username and
 * password dialog. Both hooks call MainActivity.dismissSplashOverlay, which does nothing after its
 * first effective call.
 */
package az.kalxoz.app;

import android.app.AlertDialog;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

class MainWebViewClient extends BridgeWebViewClient {

    final MainActivity activity;

    public MainWebViewClient(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // about: URLs such as about:blank do not count as a loaded page, so the splash stays over
        // them.
        if (url == null || url.startsWith("about:")) return;
        MainActivity.dismissSplashOverlay(activity);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        MainActivity.dismissSplashOverlay(activity);
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pd = MainActivity.sixteenDp(activity);
        // The top padding is half of 16 dp, and there is no bottom padding.
        box.setPadding(pd, pd / 2, pd, 0);
        final android.widget.EditText ad = new android.widget.EditText(activity);
        ad.setHint("İstifadəçi adı");
        ad.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        final android.widget.EditText par = new android.widget.EditText(activity);
        par.setHint("Parol");
        par.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(ad);
        box.addView(par);
        // The dialog cannot be dismissed by back or an outside tap, so the handler always gets
        // either proceed with the typed values or cancel.
        new AlertDialog.Builder(activity)
                .setTitle(host)
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("Daxil ol", (d, w) -> handler.proceed(ad.getText().toString(), par.getText().toString()))
                .setNegativeButton("İmtina", (d, w) -> handler.cancel())
                .show();
    }

}
