/*
 * Launches MainActivity and prints, without asserting, the notification channels, the launch
 * screen's texts and the URL loaded into the WebView. It then reports the page as finished and
 * prints what remains on screen.
 */
package az.kalxoz.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Başlanğıc (README): MainActivity launcher kimi açılır və ekranda olanı çap edir. */
@RunWith(RobolectricTestRunner.class)
public class Basla {
    @Test
    public void basla() {
        MainActivity a = Kx.ac();
        for (NotificationChannel k : a.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Kanal: " + k.getId() + " — " + k.getName());
        }
        System.out.println("Açılış ekranı: " + Kx.yazilar(a));
        WebView wv = a.getBridge().getWebView();
        String url = Shadows.shadowOf(wv).getLastLoadedUrl();
        System.out.println("WebView: " + url);
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
        // loaded URL; this is what dismisses the launch overlay.
        wv.getWebViewClient().onPageFinished(wv, url);
        Kx.gozle(1000);
        // An empty text list means no TextView remains in the window, so the WebView alone is
        // shown.
        System.out.println("Səhifə yükləndi; ekranda: " + (Kx.yazilar(a).isEmpty() ? "WebView" : Kx.yazilar(a)));
    }
}
