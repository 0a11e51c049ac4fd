/*
 * Tests the update plugin named by KY against a local HTTP server on port 38917. The server counts
 * each request in sorgu and sends the current bed array in two steps: the first 50000 bytes, then
 * the rest once kilid is released. The tests build real APKs with aapt and check several things:
 * install permission, opening the browser, download checks, merged concurrent downloads, and
 * install status reports. The last test covers the package-replaced broadcast. Static plugin state
 * is reset before each test, and the server is stopped after it.
 */
package az.kalxoz.app;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** KxYenile: icazə, brauzer, endirmə, quraşdırma və yeniləndikdən sonra. */
@RunWith(RobolectricTestRunner.class)
public class KxYenileTest {
    /**
     * Y is the only download path the plugin accepts in these tests. HAZIR is the exact string
     * that a successful endir call returns.
     */
    static final String KY = "KxYenile", Y = "/tetbiq/kalxoz-1.4.13.apk", PK = "az.kalxoz.app", HAZIR = "{\"hazir\":true}";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final AtomicInteger sorgu = new AtomicInteger();
    /**
     * The count starts at 0, so the server's await returns at once and the body goes out without a
     * pause. Only endir_birlesen_caglar swaps in a latch of 1 to hold a download after its first
     * 50000 bytes. The field is volatile because the server thread reads it.
     */
    volatile CountDownLatch kilid = new CountDownLatch(0);
    /**
     * This is the body of the next response. It is read on the server thread when each request
     * arrives, so it must be set before the plugin call.
     */
    volatile byte[] bed;
    HttpServer srv;

    @Before
    public void bashla() throws Exception {
        // Static state outlives a single test. Clearing hazirSha keeps a file verified in an
        // earlier test from making qur answer ok or from letting endir skip its download.
        ReflectionHelpers.setStaticField(KxYenilePlugin.class, "hazirSha", null);
        // Sunucu ilk 50000 baytdan sonra kilid açılana qədər gözləyir.
        srv = HttpServer.create(new InetSocketAddress("localhost", 38917), 0);
        srv.createContext("/", h -> {
            sorgu.incrementAndGet();
            byte[] b = bed;
            h.sendResponseHeaders(200, b.length);
            OutputStream o = h.getResponseBody();
            // The body must be at least 50000 bytes, or this write fails. Each APK from apk
            // carries a 100000-byte asset, so it is always longer.
            o.write(b, 0, 50000);
            o.flush();
            // The 9-second cap ends the wait even if no test counts down. An interrupt is ignored
            // and the rest of the body is still sent.
            try { kilid.await(9, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            o.write(b, 50000, b.length - 50000);
            h.close();
        });
        srv.start();
    }

    @After
    public void bagla() { srv.stop(0); }

    /**
     * Concatenating with an empty string turns any result into a string, so a null result compares
     * as "null" instead of throwing.
     */
    static String k(MainActivity a, String m, Object... kv) throws Exception {
        return "" + Kx.cagir(a, KY, m, kv);
    }

    /**
     * Each call consumes one recorded activity start and gives null when none is left. Tests use
     * this to prove that no further start happened.
     */
    Intent basla() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The %064x format pads with leading zeros to 64 lowercase hex digits, so a digest that begins
     * with a zero byte still has full length. The signum of 1 keeps the number positive.
     */
    static String sha(byte[] b) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }

    /**
     * Builds a real APK with aapt from a manifest carrying the given package and versionCode. It
     * needs aapt on the PATH and framework-res at the fixed path, and the exit code must be 0. The
     * random asset gives every build a different hash.
     */
    byte[] apk(String pk, int kod) throws Exception {
        File d = tmp.newFolder(), as = tmp.newFolder(), m = new File(d, "AndroidManifest.xml"), o = new File(d, "o.apk");
        byte[] r = new byte[100000];
        new Random().nextBytes(r);
        Files.write(new File(as, "r").toPath(), r);
        Files.writeString(m.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pk + "\" android:versionCode=\"" + kod + "\"/>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", m.getPath(), "-A", as.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", o.getPath()).inheritIO().start().waitFor());
        return Files.readAllBytes(o.toPath());
    }

    String endir(MainActivity a, byte[] b, String sha, int olcu) throws Exception {
        // Robolectric APK-nı yola görə keşləyir; ".part" keşini sil.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs")
                .keySet().removeIf(p -> p.toString().contains(".part"));
        // The body is set before the call because the server handler reads bed only when the
        // request arrives.
        bed = b;
        return k(a, "endir", "yol", Y, "sha256", sha, "olcu", olcu);
    }

    @Test
    public void icaze_var_ve_sdk() throws Exception {
        var a = Kx.ac();
        // Both values of canRequestPackageInstalls are checked. The JSON is compared as an exact
        // string, so the key order var, then sdk, matters.
        for (boolean v : new boolean[]{false, true}) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(v);
            assertEquals("{\"var\":" + v + ",\"sdk\":35}", k(a, "icaze"));
        }
    }

    @Test
    public void icazeAc_ayari_acir() throws Exception {
        assertEquals("ok", k(Kx.ac(), "icazeAc"));
        var i = basla();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        // The settings screen must be opened for this app's own package URI.
        assertEquals("package:" + PK, i.getDataString());
    }

    @Test
    public void brauzer_yalniz_versiyali_yol() throws Exception {
        var a = Kx.ac();
        assertEquals("ok", k(a, "brauzer", "yol", Y));
        var i = basla();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://localhost:38917" + Y, i.getDataString());
        // The plugin must refuse a prefixed path, a trailing slash and a version with only two
        // parts, answering "yol". The null from basla then proves none of these started an
        // activity.
        for (String y : new String[]{"/x" + Y, Y + "/", "/tetbiq/kalxoz-1.4.apk"}) assertEquals("yol", k(a, "brauzer", "yol", y));
        assertNull(basla());
    }

    @Test
    public void endir_qur_ve_hal() throws Exception {
        var a = Kx.ac();
        List<JSObject> ir = Kx.dinle(a, KY, "irelileyis"), hal = Kx.dinle(a, KY, "hal");
        assertEquals("hazir_deyil", k(a, "qur"));
        byte[] b = apk(PK, 10413);
        // An upper-case hash is accepted. The progress events must end at faiz 100 after more than
        // one event.
        assertEquals(HAZIR, endir(a, b, sha(b).toUpperCase(), b.length));
        assertTrue(ir.size() > 1 && ir.get(ir.size() - 1).getInt("faiz") == 100);
        // Eyni hash ikinci dəfə endirilmir.
        assertEquals(HAZIR, endir(a, b, sha(b), b.length));
        // Only one request was made for the two endir calls, so the second one was answered from
        // the already verified file.
        assertEquals(1, sorgu.get());
        assertEquals("ok", k(a, "qur"));
        var pi = app.getPackageManager().getPackageInstaller();
        // The status receiver is taken from the shadow of the first session. The test can then
        // deliver statuses to it the way the system would.
        IntentSender s = ReflectionHelpers.getField(Shadow.extract(pi.openSession(pi.getAllSessions().get(0).getSessionId())), "statusReceiver");
        // Robolectric-in commit-i statussuz yayım göndərir (xeta 1).
        Kx.gozle(0);
        assertEquals(1, hal.size());
        hal.clear();
        // Sistem kimi: statusu commit olunmuş IntentSender-ə doldurur.
        Intent t = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With no message, STATUS_FAILURE_ABORTED is expected to be reported as mesaj "3", its
        // numeric value. STATUS_PENDING_USER_ACTION must start the EXTRA_INTENT with
        // FLAG_ACTIVITY_NEW_TASK, and only once.
        for (int st : new int[]{STATUS_SUCCESS, STATUS_PENDING_USER_ACTION, STATUS_FAILURE_ABORTED, STATUS_FAILURE_STORAGE})
            s.sendIntent(app, 0, new Intent().putExtra(EXTRA_STATUS, st).putExtra(Intent.EXTRA_INTENT, t)
                    .putExtra(EXTRA_STATUS_MESSAGE, st == STATUS_FAILURE_STORAGE ? "yer" : null), null, null);
        Kx.gozle(0);
        assertEquals("[{\"hal\":\"ok\"}, {\"hal\":\"tesdiq\"}, {\"hal\":\"imtina\",\"mesaj\":\"3\"}, "
                + "{\"hal\":\"xeta\",\"mesaj\":\"yer\"}]", hal.toString());
        var i = basla();
        assertEquals(t.getAction(), i.getAction());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(basla());
    }

    @Test
    public void endir_yoxlamalar() throws Exception {
        var a = Kx.ac();
        byte[] b = apk(PK, 10413), q = Arrays.copyOf(b, b.length - 1);
        String h = sha(b);
        // Each check gives its own code. "sha" is for a wrong hash, and "olcu" is for a body
        // shorter than the declared size or a declared size that differs from the real one.
        assertEquals("sha", endir(a, b, "0".repeat(64), b.length));
        assertEquals("olcu", endir(a, q, h, b.length));
        assertEquals("olcu", endir(a, b, sha(q), q.length));
        // The test expects versionCode 10411 and 10412 to be refused as "kohne", while 10413
        // passes in endir_qur_ve_hal.
        for (int v : new int[]{10411, 10412}) {
            byte[] c = apk(PK, v);
            assertEquals("kohne", endir(a, c, sha(c), c.length));
        }
        byte[] c = apk("az.kalxoz.diger", 10413);
        assertEquals("paket", endir(a, c, sha(c), c.length));
        // These four sets must be refused as "yol" with no request: another path, a 65-character
        // hash, a size of 99999, and a size of 60000001.
        for (Object[] v : new Object[][]{{"/x.apk", h, b.length}, {Y, h + "0", b.length}, {Y, h, 99999}, {Y, h, 60000001}})
            assertEquals("yol", k(a, "endir", "yol", v[0], "sha256", v[1], "olcu", v[2]));
        // The count of 6 is the six downloads above (three checks, two old versions and one
        // foreign package). This proves the "yol" cases never reached the server.
        assertEquals(6, sorgu.get());
        // No failed download may leave a file that qur would install.
        assertEquals("hazir_deyil", k(a, "qur"));
    }

    @Test
    public void endir_birlesen_caglar() throws Exception {
        var a = Kx.ac();
        var ir = Kx.dinle(a, KY, "irelileyis");
        byte[] b = apk(PK, 10413);
        String h = sha(b);
        bed = b;
        // The server will now stall after the first 50000 bytes until countDown.
        kilid = new CountDownLatch(1);
        var q = new LinkedBlockingQueue<String>();
        // The call goes straight to the bridge so that each outcome lands in q. The test can then
        // wait for it with a timeout instead of needing it at once.
        Runnable c = () -> a.getBridge().callPluginMethod(KY, "endir", Kx.js("yol", Y, "sha256", h, "olcu", b.length),
                (d, e) -> q.add(e != null ? e : d.toString()));
        c.run();
        // This is the percentage reached at the 50000-byte stall, using integer division. For
        // example, a 100500-byte APK gives 5000000 / 100500 = 49.
        int f = 5000000 / b.length;
        // The loop polls every 10 ms, at most 500 times, until a progress event reaches f.
        for (int i = 0; i < 500 && (ir.isEmpty() || ir.get(ir.size() - 1).getInt("faiz") < f); i++) Thread.sleep(10);
        int n = ir.size();
        // Qoşulan çağırış son faizi yenidən alır və eyni endirmə ilə bitir.
        c.run();
        assertEquals(n + 1, ir.size());
        assertEquals(f, ir.get(n).getInt("faiz"));
        // The joined call must not finish while the server is still held.
        assertNull(q.poll(200, TimeUnit.MILLISECONDS));
        // Başqa hash bu endirmə bitənə qədər rədd olunur.
        assertEquals("mesgul", k(a, "endir", "yol", Y, "sha256", "0".repeat(64), "olcu", b.length));
        kilid.countDown();
        assertEquals(HAZIR, q.poll(9, TimeUnit.SECONDS));
        assertEquals(HAZIR, q.poll(9, TimeUnit.SECONDS));
        // Both calls returned HAZIR from a single request.
        assertEquals(1, sorgu.get());
    }

    @Test
    public void yenilendi_kanallar_acilis_bildiris() throws Exception {
        var nm = app.getSystemService(NotificationManager.class);
        var in = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(PK);
        // The receiver is found so that its goAsync pending result can be checked after each
        // broadcast.
        var r = shadowOf(app).getReceiversForIntent(in).get(0);
        // acik olanda bildiriş yoxdur; goAsync hər dəfə bitirilir.
        for (boolean acik : new boolean[]{true, false}) {
            MainActivity.acik = acik;
            app.sendBroadcast(in);
            Kx.gozle(0);
            assertNotNull(nm.getNotificationChannel(KxKanallar.ZENG));
            assertEquals(MainActivity.class.getName(), basla().getComponent().getClassName());
            Kx.gozle(2400);
            // Notification 7701 must be absent at this first check. By the second check it must
            // exist only when MainActivity.acik is false.
            assertNull(shadowOf(nm).getNotification(7701));
            Kx.gozle(100);
            assertEquals(!acik, shadowOf(nm).getNotification(7701) != null);
            assertTrue(shadowOf(shadowOf(r).getOriginalPendingResult()).getFuture().isDone());
        }
    }
}
