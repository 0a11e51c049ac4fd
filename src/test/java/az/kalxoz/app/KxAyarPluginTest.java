/*
 * Tests the KxAyar Capacitor plugin as the page calls it. It covers ringer-mode and channel
 * reporting, the settings screens it opens and their fallback, lock-screen flags, and one-shot
 * sounds versus the looping ring with their vibration patterns. It also covers the call service
 * KxZengServis and its foreground notification. Every MediaPlayer is captured at creation into pl,
 * and each data source is keyed by file-descriptor offset, so menbe can tell which raw resource a
 * player got. Service starts are taken from the application shadow and delivered to one
 * ServiceController.
 */
package az.kalxoz.app;

import static android.app.Notification.*;
import static android.media.AudioManager.*;
import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class KxAyarPluginTest {
    static final String PKG = "az.kalxoz.app";
    private MainActivity a;
    private AudioManager am;
    private ShadowVibrator v;
    private ShadowApplication app;
    private Intent in;
    private ServiceController<KxZengServis> s;
    /**
     * Players in creation order; menbe and the assertions index into it.
     */
    private final List<MediaPlayer> pl = new ArrayList<>();

    @Before
    public void ac() {
        a = Kx.ac();
        am = a.getSystemService(AudioManager.class);
        v = shadowOf(a.getSystemService(Vibrator.class));
        app = shadowOf(a.getApplication());
        // Mənbə açarı ofsetdir: hansı səs seçilib
        DataSource.setFileDescriptorTransform((fd, off) -> "" + off);
        // Every media reports a 300 ms duration, so idling 1000 ms plays a one-shot sound to
        // completion.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> pl.add(mp));
    }

    /** Səhifə kimi çağırır; cavab düz bir dəfə gəlir. */
    private Object c(String m, Object... kv) {
        var l = new ArrayList<>();
        a.getBridge().callPluginMethod("KxAyar", m, Kx.js(kv), (d, e) -> l.add(e != null ? e : d != null ? d : "ok"));
        Kx.gozle(0);
        // The method name is the assertion message, so a missing or repeated answer names the
        // failing call.
        assertEquals(m, 1, l.size());
        return l.get(0);
    }

    private Intent ekran(String m, Object... kv) {
        assertEquals("ok", c(m, kv));
        // Consumes the next started activity; null when the plugin started none.
        return app.getNextStartedActivity();
    }

    private void menbe(int i, int r) {
        assertEquals(DataSource.toDataSource("" + a.getResources().openRawResourceFd(r).getStartOffset()),
                shadowOf(pl.get(i)).getDataSource());
    }

    /** Xidmətə son niyyəti verir; 1 — yeni xidmət. */
    private Notification bas(int id) {
        // Only id 1 creates a service. Later ids reuse the same instance, so state kept between
        // commands, such as t0, survives.
        if (id == 1) s = Robolectric.buildService(KxZengServis.class).create();
        // The delivered intent is kept in in so tests can compare its t0 extra with the
        // notification.
        s.withIntent(in = app.getNextStartedService()).startCommand(0, id);
        assertEquals(7702, shadowOf(s.get()).getLastForegroundNotificationId());
        return shadowOf(s.get()).getLastForegroundNotification();
    }

    private boolean kilid() {
        // True while either lock-screen flag is still set.
        return shadowOf(a).getShowWhenLocked() | shadowOf(a).getTurnScreenOn();
    }

    @Test
    public void durum_rejim_ve_kanallar() {
        String[] r = {"sessiz", "titreme", "normal"};
        for (int i = 0; i < 3; i++) {
            // Ringer modes 0, 1 and 2 are AudioManager's silent, vibrate and normal, matching r.
            am.setRingerMode(i);
            assertEquals(r[i], ((JSObject) c("durum")).optString("rejim"));
        }
        var o = (JSObject) c("durum");
        assertTrue(o.optBoolean("zengKanal") && o.optBoolean("mesajKanal"));
        a.getSystemService(NotificationManager.class).deleteNotificationChannel(KxKanallar.MESAJ);
        o = (JSObject) c("durum");
        // The default true makes the check fail if the key is absent, so the plugin must report
        // false explicitly.
        assertTrue(o.optBoolean("zengKanal") && !o.optBoolean("mesajKanal", true));
    }

    @Test
    public void bildirisAyari_bildiris_ekrani() {
        var i = ekran("bildirisAyari");
        assertEquals(ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(PKG, i.getStringExtra(EXTRA_APP_PACKAGE));
    }

    @Test
    public void kanalAyari_kanal_ekrani_namelum_id_zeng() {
        var i = ekran("kanalAyari", "id", KxKanallar.MESAJ);
        assertEquals(ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(PKG, i.getStringExtra(EXTRA_APP_PACKAGE));
        assertEquals(KxKanallar.MESAJ, i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // An unknown channel id falls back to the ZENG channel.
        assertEquals(KxKanallar.ZENG, ekran("kanalAyari", "id", "yox").getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void tamEkranAyari_icaze_ekrani() {
        var i = ekran("tamEkranAyari");
        assertEquals(ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, i.getAction());
        assertEquals("package:" + PKG, i.getDataString());
    }

    @Test
    public void xiaomiIcaze_miui_redaktoru() {
        var i = ekran("xiaomiIcaze");
        assertEquals("miui.intent.action.APP_PERM_EDITOR", i.getAction());
        assertEquals(PKG, i.getStringExtra("extra_pkgname"));
    }

    @Test
    public void ekran_acilmasa_proqram_sehifesi() {
        // With activity checking on, an intent that resolves to nothing is not recorded as
        // started.
        app.checkActivities(true);
        // Heç bir ekran yoxdur — yenə də cavab gəlir
        assertNull(ekran("xiaomiIcaze"));
        var d = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + PKG));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(d, new android.content.pm.ResolveInfo());
        for (String m : new String[]{"bildirisAyari", "kanalAyari", "tamEkranAyari", "xiaomiIcaze"}) {
            // Once only the app-details screen resolves, every method falls back to it;
            // filterEquals compares action and data, not extras.
            assertTrue(m, d.filterEquals(ekran(m)));
        }
    }

    @Test
    public void kilidUstu_ac_bagla() {
        c("kilidUstu", "ac", true);
        assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
        c("kilidUstu", "ac", false);
        assertFalse(kilid());
    }

    @Test
    public void ses_rejime_gore() {
        c("ses");
        menbe(0, R.raw.kx_mesaj);
        // In normal mode the default sound is kx_mesaj, played once without vibration.
        assertTrue(pl.get(0).isPlaying() && !pl.get(0).isLooping() && !v.isVibrating());
        Kx.gozle(1000);
        // Bitəndə buraxılır
        assertEquals(END, shadowOf(pl.get(0)).getState());
        c("ses", "ad", "kx_bildiris");
        menbe(1, R.raw.kx_bildiris);
        am.setRingerMode(RINGER_MODE_SILENT);
        c("ses");
        // In silent mode no player is created and nothing vibrates, so pl stays at two.
        assertFalse(v.isVibrating());
        assertEquals(2, pl.size());
        am.setRingerMode(RINGER_MODE_VIBRATE);
        c("ses");
        assertArrayEquals(new long[]{0, 250, 150, 250}, v.getPattern());
        // In vibrate mode the pattern plays once (repeat -1) and no player is created.
        assertTrue(v.getRepeat() == -1 && pl.size() == 2);
    }

    @Test
    public void zil_dongude_calir_ve_dayanir() {
        c("zil", "ac", true);
        menbe(0, R.raw.kx_zeng);
        assertTrue(pl.get(0).isLooping() && pl.get(0).isPlaying());
        assertArrayEquals(new long[]{0, 900, 700}, v.getPattern());
        // Repeat 0 restarts the pattern from its first element, so the ring vibrates until
        // stopped.
        assertEquals(0, v.getRepeat());
        // Təkrar zil köhnəsini buraxır, üst-üstə yığılmır
        c("zil");
        assertEquals(END, shadowOf(pl.get(0)).getState());
        // A second zil without ac still plays, so an absent ac means on.
        assertTrue(pl.get(1).isPlaying());
        c("zil", "ac", false);
        assertEquals(END, shadowOf(pl.get(1)).getState());
        assertFalse(v.isVibrating());
        am.setRingerMode(RINGER_MODE_VIBRATE);
        c("zil");
        // In vibrate mode the ring vibrates without creating a player.
        assertTrue(pl.size() == 2 && v.isVibrating());
    }

    @Test
    public void zengBasla_zengDayan_xidmet_bildirisi() {
        c("kilidUstu", "ac", true);
        c("zengBasla", "nick", "Əli", "hal", "Zəng gedir");
        var n = bas(1);
        assertEquals("Əli: Zəng gedir", n.extras.getString(EXTRA_TITLE) + ": " + n.extras.getString(EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(EXTRA_SHOW_CHRONOMETER));
        // The chronometer's base, when, is the t0 extra the plugin put on the service intent.
        assertEquals(in.getLongExtra("t0", 0), n.when);
        c("zengDayan");
        assertTrue(new Intent(a, KxZengServis.class).filterEquals(app.getNextStoppedService()));
        // Stopping the call also clears the lock-screen flags set by kilidUstu.
        assertFalse(kilid());
        s.destroy();
        assertTrue(shadowOf(s.get()).isForegroundStopped());
    }

    @Test
    public void zengBasla_t0_saxlanir_sifirla_yeniler() throws Exception {
        c("zengBasla");
        long t0 = bas(1).when;
        // The pause lets a reset t0 be strictly later than the first one.
        Thread.sleep(5);
        c("zengBasla", "hal", "Danışır");
        var n = bas(2);
        assertEquals("Danışır", n.extras.getString(EXTRA_TEXT));
        // t0 survives a status update unless sifirla is given.
        assertEquals(t0, n.when);
        c("zengBasla", "sifirla", true);
        n = bas(3);
        assertTrue(n.when > t0 && n.when == in.getLongExtra("t0", 0));
    }

    @Test
    public void zengBasla_otaq_cix_duymesi_xronometrsiz() {
        // A room call gets a "Çıx" action and no chronometer.
        c("zengBasla", "otaq", true);
        var n = bas(1);
        assertEquals("Çıx", n.actions[0].title.toString());
        assertFalse(n.extras.getBoolean(EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void zengNiyyet_bir_defe_ve_zengGeldi_hadisesi() {
        // A controller is kept so a new intent can be delivered to the running activity.
        var ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        var l = Kx.dinle(a, "KxAyar", "zengGeldi");
        ac.newIntent(KxZeng.ac(a, "/oyun", 7, true));
        // Delivering the intent emits exactly one zengGeldi event.
        assertEquals(1, l.size());
        var o = (JSObject) c("zengNiyyet");
        assertTrue(o.optInt("zid") == 7 && o.optBoolean("qebul"));
        o = (JSObject) c("zengNiyyet");
        // The second read finds nothing: zid 0 and qebul false, so the pending call is handed out
        // once.
        assertTrue(o.optInt("zid", -1) == 0 && !o.optBoolean("qebul", true));
    }
}
