/*
 * Runs MainActivity under Robolectric through startup and shutdown. At startup it must delete the
 * stale channel kx_mesaj_v1, create the four KxKanallar channels, show three splash texts and load
 * the configured server URL. The splash must be removed when a real page finishes, or when the
 * time limit passes. Other tests check the HTTP login dialog, and how the static flags acik and
 * canli, notification 7701, vibration and KxZengServis follow the activity's pause, stop and
 * destroy.
 */
package az.kalxoz.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void acilis_kanallar_splash_ve_server_url() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The old channel is created first so the test can prove that startup deletes it.
        nm.createNotificationChannel(new NotificationChannel("kx_mesaj_v1", "köhnə", NotificationManager.IMPORTANCE_HIGH));
        MainActivity a = Kx.ac();
        assertNull(nm.getNotificationChannel("kx_mesaj_v1"));
        for (String k : new String[]{KxKanallar.ZENG, KxKanallar.MESAJ, KxKanallar.FERMA, KxKanallar.DAVAM}) {
            assertNotNull(k, nm.getNotificationChannel(k));
        }
        assertEquals(List.of("Kalxoz", "Torpağın bərəkəti — kolxozun gücü", "Yüklənir…"), Kx.yazilar(a));
        WebView wv = a.getBridge().getWebView();
        // This URL is server.url from capacitor.config.json, which the stub BridgeActivity loads.
        assertEquals("http://localhost:38917", shadowOf(wv).getLastLoadedUrl());
        // Finishing the server's own page must clear all the splash texts.
        wv.getWebViewClient().onPageFinished(wv, "http://localhost:38917/");
        Kx.gozle(1000);
        assertEquals(List.of(), Kx.yazilar(a));
        // about: səhifəsi sayılmır; heç bir səhifə bitməsə 15 s sonra götürülür.
        long t0 = SystemClock.uptimeMillis();
        MainActivity b = Kx.ac();
        WebView wb = b.getBridge().getWebView();
        wb.getWebViewClient().onPageFinished(wb, "about:blank");
        // The arithmetic targets 14900 ms after t0, just before the limit. The check after it lies
        // 1000 ms later, past the limit.
        Kx.gozle(t0 + 14900 - SystemClock.uptimeMillis());
        assertEquals(3, Kx.yazilar(b).size());
        Kx.gozle(1000);
        assertEquals(List.of(), Kx.yazilar(b));
    }

    @Test
    public void http_giris_dialoqu() {
        MainActivity a = Kx.ac();
        WebView wv = a.getBridge().getWebView();
        List<String> cavab = new ArrayList<>();
        HttpAuthHandler h = new HttpAuthHandler() {
            // The handler records "ad:parol" on proceed and "imtina" on cancel, so the final list
            // shows both answers in order.
            @Override public void proceed(String ad, String parol) { cavab.add(ad + ":" + parol); }
            @Override public void cancel() { cavab.add("imtina"); }
        };
        wv.getWebViewClient().onReceivedHttpAuthRequest(wv, h, "kalxoz.az", "oyun");
        Kx.gozle(1000);
        assertEquals(List.of(), Kx.yazilar(a));   // açılış ekranı sual üçün götürülür
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> xanalar = Kx.gorunusler(d.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).collect(Collectors.toList());
        ((EditText) xanalar.get(0)).setText("ali");
        ((EditText) xanalar.get(1)).setText("gizli");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second request gets its own dialog, and its negative button must cancel.
        wv.getWebViewClient().onReceivedHttpAuthRequest(wv, h, "kalxoz.az", "oyun");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Kx.gozle(0);
        assertEquals(List.of("ali:gizli", "imtina"), cavab);
    }

    @Test
    public void on_plan_veziyyeti() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 7701 is posted before setup, so the test can prove that the activity clears
        // it on start.
        nm.notify(7701, new Notification.Builder(app, KxKanallar.MESAJ).setSmallIcon(R.drawable.ic_stat_kalxoz).build());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.acik && MainActivity.canli);
        assertEquals(0, shadowOf(nm).size());
        c.pause();
        // Pausing clears acik but leaves canli set.
        assertFalse(MainActivity.acik);
        Kx.cagir(c.get(), "KxAyar", "zil", "ac", true);
        ShadowVibrator vib = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vib.isVibrating());
        // Destroying must clear canli, stop the vibration started through KxAyar and stop
        // KxZengServis.
        c.stop().destroy();
        assertFalse(MainActivity.canli);
        assertFalse(vib.isVibrating());
        assertEquals(KxZengServis.class.getName(), shadowOf((Application) app).getNextStoppedService().getComponent().getClassName());
    }
}
