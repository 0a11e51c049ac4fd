package az.kalxoz.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void acilis_kanallar_splash_ve_server_url() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("kx_mesaj_v1", "köhnə", NotificationManager.IMPORTANCE_HIGH));
        MainActivity a = Kx.ac();
        assertNull(nm.getNotificationChannel("kx_mesaj_v1"));
        for (String k : new String[]{KxKanallar.ZENG, KxKanallar.MESAJ, KxKanallar.FERMA, KxKanallar.DAVAM}) {
            assertNotNull(k, nm.getNotificationChannel(k));
        }
        assertEquals(List.of("Kalxoz", "Torpağın bərəkəti — kolxozun gücü", "Yüklənir…"), Kx.yazilar(a));
        WebView wv = a.getBridge().getWebView();
        assertEquals("http://localhost:38917", shadowOf(wv).getLastLoadedUrl());
        wv.getWebViewClient().onPageFinished(wv, "about:blank");
        Kx.gozle(1000);
        assertEquals(3, Kx.yazilar(a).size());
        wv.getWebViewClient().onPageFinished(wv, "http://localhost:38917/");
        Kx.gozle(1000);
        assertEquals(List.of(), Kx.yazilar(a));
    }
}
