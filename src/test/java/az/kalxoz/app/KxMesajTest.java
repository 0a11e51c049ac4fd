/*
 * Tests how KxMesajServis handles data messages and token updates, and what KxZengEmr does with
 * notification actions. Messages are built as Intents and passed to a fresh service's
 * handleIntent. Call notifications are read from the shadow NotificationManager by tag "zeng-" +
 * zid. Actions are fired through their PendingIntents, followed by idling the main looper. A local
 * HttpServer on URL's port records the decline POST, matched by this run's token.
 */
package az.kalxoz.app;

import static android.app.Notification.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class KxMesajTest {
    // Hər işə öz tokeni: eyni portdakı yad sorğular sayılmır
    static final String TOK = java.util.UUID.randomUUID().toString().replace("-", ""), URL = "http://localhost:38917";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    HttpServer srv;

    @After
    public void bitir() {
        // Stopping frees port 38917 for the next test that binds it.
        if (srv != null) srv.stop(0);
    }

    /** Firebase kimi: data mesajı və ya yeni token KxMesajServis-ə. */
    static void firebase(Intent in) {
        Robolectric.buildService(KxMesajServis.class).create().get().handleIntent(in);
    }

    static void mesaj(String... kv) {
        Bundle b = new Bundle();
        // Every pair becomes a string extra, the shape of a data-message payload.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        firebase(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(b));
    }

    /** Tətbiq bağlıykən gələn zəng. */
    static void gelen(String zid, String rt) {
        // The closed-app path is forced so the message posts a notification instead of only an
        // event.
        MainActivity.acik = false;
        mesaj("n", "zeng_gelen", "zid", zid, "t", "Əli", "b", "Zəng edir", "u", "/oyun", "rt", rt);
    }

    Notification bil(int zid) {
        // Null when no call notification for zid is posted.
        return shadowOf(nm).getNotification("zeng-" + zid, 0);
    }

    static PendingIntent pi(Notification n, String k) {
        return n.extras.getParcelable(k, PendingIntent.class);
    }

    /** KxZengEmr-ə açıq niyyət, bildiriş düyməsindəki kimi. */
    PendingIntent emr(String h, int zid, String t) {
        // zid is the request code, so PendingIntents for different calls stay distinct.
        return PendingIntent.getBroadcast(app, zid, new Intent(app, KxZengEmr.class).setAction("az.kalxoz.app.ZENG_" + h)
                .putExtra("zid", zid).putExtra("t", t), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Bildiriş düyməsi kimi yayım göndərir. */
    static void bas(PendingIntent p) throws Exception {
        p.send();
        // Idling delivers the broadcast before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zeng_gelen_bildiris() {
        gelen("7", TOK);
        Notification n = bil(7);
        assertEquals("kx_zeng_v2", n.getChannelId());
        // Masking checks that both flags are set, whatever other flags are present.
        assertEquals(FLAG_ONGOING_EVENT | FLAG_INSISTENT, n.flags & (FLAG_ONGOING_EVENT | FLAG_INSISTENT));
        assertNotNull(n.fullScreenIntent);
        assertEquals(CallStyle.class.getName(), n.extras.getString(EXTRA_TEMPLATE));
        assertEquals(CallStyle.CALL_TYPE_INCOMING, n.extras.getInt(EXTRA_CALL_TYPE));
        // Cavab: MainActivity; rədd: KxZengEmr yayımı
        assertTrue(shadowOf(pi(n, EXTRA_ANSWER_INTENT)).isActivity());
        Intent q = shadowOf(pi(n, EXTRA_ANSWER_INTENT)).getSavedIntent();
        assertEquals(MainActivity.class.getName(), q.getComponent().getClassName());
        assertEquals("az.kalxoz.app.ZENG", q.getAction());
        assertEquals(7, q.getIntExtra("zid", 0));
        assertTrue(q.getBooleanExtra("qebul", false));
        assertEquals("/oyun", q.getStringExtra("u"));
        Intent r = shadowOf(pi(n, EXTRA_DECLINE_INTENT)).getSavedIntent();
        assertTrue(shadowOf(pi(n, EXTRA_DECLINE_INTENT)).isBroadcast());
        assertEquals("az.kalxoz.app.ZENG_REDD", r.getAction());
        assertEquals(7, r.getIntExtra("zid", 0));
        assertEquals(TOK, r.getStringExtra("t"));
    }

    @Test
    public void zeng_gelen_acik_tetbiqde_hadise_zidsiz_hec_ne() {
        MainActivity a = Kx.ac();
        List<JSObject> z = Kx.dinle(a, "KxAyar", "zengGeldi"), p = Kx.dinle(a, "PushNotifications", "pushNotificationReceived");
        MainActivity.acik = true;
        mesaj("n", "zeng_gelen", "zid", "7");
        assertEquals(1, z.size());
        assertEquals(7, z.get(0).optInt("zid"));
        // zid yoxdur, 0 və ya rəqəm deyil — heç nə
        for (String zid : new String[]{null, "0", "x"}) gelen(zid, TOK);
        assertEquals(1, z.size());
        assertEquals(0, shadowOf(nm).size());
        // zeng_gelen messages never reach the push plugin.
        assertEquals(0, p.size());
    }

    @Test
    public void zeng_son_legv_ve_cavabsiz() {
        gelen("7", TOK);
        mesaj("n", "zeng_son", "zid", "7");
        assertNull(bil(7));
        gelen("7", TOK);
        mesaj("n", "zeng_son", "zid", "7", "s", "1");
        assertEquals(1, shadowOf(nm).size());
        // With s=1 the call notification is replaced, under the same tag, by one on the message
        // channel.
        assertEquals("kx_mesaj_v2", bil(7).getChannelId());
    }

    @Test
    public void diger_mesaj_ve_token_push_plagine() {
        MainActivity a = Kx.ac();
        List<JSObject> p = Kx.dinle(a, "PushNotifications", "pushNotificationReceived"),
                r = Kx.dinle(a, "PushNotifications", "registration");
        mesaj("n", "mesaj", "m", "Salam");
        // A message without n still goes to the push plugin.
        mesaj("m", "n-siz");
        assertEquals(2, p.size());
        assertEquals("Salam", p.get(0).optJSONObject("data").optString("m"));
        assertEquals("n-siz", p.get(1).optJSONObject("data").optString("m"));
        firebase(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tk1"));
        assertEquals("tk1", r.get(0).optString("value"));
    }

    @Test
    public void zeng_bitir_dugmesi() throws Exception {
        MainActivity a = Kx.ac();
        List<JSObject> b = Kx.dinle(a, "KxAyar", "zengBitir");
        PendingIntent bit = emr("BITIR", 0, null);
        // With no live activity the button also stops KxZengServis.
        MainActivity.canli = false;
        bas(bit);
        assertEquals(1, b.size());
        assertEquals(KxZengServis.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Activity canlıdırsa xidmət dayanmır
        MainActivity.canli = true;
        bas(bit);
        assertEquals(2, b.size());
        // With a live activity only the event is sent.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void redd_dugmesi_legv_ve_servere_post() throws Exception {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        srv = HttpServer.create(new InetSocketAddress("localhost", 38917), 0);
        srv.createContext("/", h -> {
            String b = new String(h.getRequestBody().readAllBytes());
            // The check is case-insensitive and ignores the first character, so the uppercase and
            // truncated tokens would be recorded if sent; their absence shows they are not.
            if (b.toLowerCase().contains(TOK.substring(1))) q.add(h.getRequestMethod() + " " + h.getRequestURI().getQuery() + " " + b);
            h.sendResponseHeaders(200, -1);
            h.close();
        });
        srv.start();
        // Böyük hərfli, 31 simvollu token və zid 0 göndərilmir; düzgün olan göndərilir
        gelen("8", TOK.toUpperCase());
        gelen("9", TOK);
        PendingIntent r8 = pi(bil(8), EXTRA_DECLINE_INTENT), r9 = pi(bil(9), EXTRA_DECLINE_INTENT);
        bas(r8);
        // zid 0 is not posted.
        bas(emr("REDD", 0, TOK));
        // A 31-character token is not posted.
        bas(emr("REDD", 5, TOK.substring(1)));
        bas(r9);
        // Each decline cancels its call notification.
        assertEquals(0, shadowOf(nm).size());
        // Only call 9's decline reaches the server, as a POST carrying id and token.
        assertEquals("POST zeng=redd_acar id=9&t=" + TOK, q.poll(10, SECONDS));
        // A further 300 ms confirms that no second request arrives.
        assertNull(q.poll(300, MILLISECONDS));
    }

    @Test
    public void zeng_bildirisinden_acilis() throws Exception {
        gelen("7", TOK);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                shadowOf(pi(bil(7), EXTRA_ANSWER_INTENT)).getSavedIntent()).setup();
        MainActivity a = c.get();
        WebView wv = a.getBridge().getWebView();
        // The page opens at URL plus the call's u extra.
        assertEquals(URL + "/oyun", shadowOf(wv).getLastLoadedUrl());
        JSObject o = (JSObject) Kx.cagir(a, "KxAyar", "zengNiyyet");
        assertEquals(7, o.optInt("zid"));
        assertTrue(o.optBoolean("qebul"));
        // Opening from the call cancels its notification.
        assertNull(bil(7));
        // Tətbiq açıqkən: yalnız zengGeldi
        List<JSObject> z = Kx.dinle(a, "KxAyar", "zengGeldi");
        c.newIntent(KxZeng.ac(app, "/bazar", 8, true));
        assertEquals(1, z.size());
        // While the app is open, a new call intent only emits zengGeldi and does not reload the
        // page.
        assertEquals(URL + "/oyun", shadowOf(wv).getLastLoadedUrl());
    }
}
