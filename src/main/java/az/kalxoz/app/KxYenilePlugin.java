/*
 * Downloads a newer APK of this same app from the bridge's server into the cache, checks it and
 * hands it to PackageInstaller. endir validates its arguments and then, under KILID, does one of
 * four things: it resolves at once when the checked file for that hash is already present, or it
 * rejects the call while a download of another hash runs, or it queues the call behind a running
 * download of the same hash, or it starts a download thread. The
 * thread streams into a ".part" file and emits "irelileyis" percentage events. It then checks the
 * size, the SHA-256, the package name and the version code, renames the file into place and
 * settles every queued call. qur works only after a successful download has set hazirSha; the
 * install outcome arrives later through KxYenileQebul.
 */
package az.kalxoz.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "KxYenile")
public class KxYenilePlugin extends Plugin {

    /**
     * The most recently loaded instance. hadise sends events through it, so events are dropped
     * until load has run.
     */
    static volatile KxYenilePlugin son;

    /**
     * Guards GOZLEYEN, gedenSha and hazirSha, which are shared by the calling thread, the download
     * thread and qur.
     */
    private static final Object KILID = new Object();
    /**
     * Calls waiting on the current download; the thread settles all of them together with one
     * outcome.
     */
    private static final List<PluginCall> GOZLEYEN = new ArrayList<>();
    /**
     * Hash of the download in progress, or null when no download is running.
     */
    private static String gedenSha = null;
    /**
     * Hash of the last APK that passed every check; qur refuses to run while this is null.
     */
    private static String hazirSha = null;
    /**
     * Last percentage emitted, with -1 meaning none yet, so a call that joins before the first
     * chunk gets no replayed value.
     */
    private static int sonFaiz = -1;

    /**
     * Every download uses this one path, so a new download replaces the previous APK.
     */
    private static File fayl(Context ctx) {
        File q = new File(ctx.getCacheDir(), "yenile");
        q.mkdirs();
        return new File(q, "kalxoz.apk");
    }

    /**
     * Static so the download thread and KxYenileQebul can emit events without holding a plugin
     * reference; the false argument means the event is not retained for listeners that register
     * later.
     */
    public static void hadise(String ad, JSObject data) {
        KxYenilePlugin s = son;
        if (s != null) s.notifyListeners(ad, data, false);
    }

    @Override
    public void load() {
        son = this;
    }

    /**
     * Below API 28 only the int versionCode is available; endir compares versions through this
     * method.
     */
    private static long kodu(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    @PluginMethod
    public void icaze(PluginCall call) {
        JSObject o = new JSObject();
        // Before API 26 there is no per-app install permission to query, so the result is reported
        // as true.
        boolean var = Build.VERSION.SDK_INT < 26
                || getContext().getPackageManager().canRequestPackageInstalls();
        o.put("var", var);
        o.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(o);
    }

    @PluginMethod
    public void icazeAc(PluginCall call) {
        // The per-app "unknown sources" screen exists only from API 26, so older devices resolve
        // without opening anything.
        if (Build.VERSION.SDK_INT < 26) {
            call.resolve();
            return;
        }
        Intent in = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(in);
            call.resolve();
        } catch (Exception e) {
            call.reject("ayar");
        }
    }

    @PluginMethod
    public void brauzer(PluginCall call) {
        String yol = call.getString("yol", "");
        String sunucu = getBridge().getServerUrl();
        // Only paths such as "/tetbiq/kalxoz-1.4.12.apk" pass, so the browser always opens a
        // versioned APK on the app's own server.
        if (!yol.matches("^/tetbiq/kalxoz-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk$") || sunucu == null) {
            call.reject("yol");
            return;
        }
        String base = sunucu.replaceAll("/+$", "");
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(base + yol));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(in);
            call.resolve();
        } catch (Exception e) {
            call.reject("brauzer");
        }
    }

    @PluginMethod
    public void endir(PluginCall call) {
        String yol = call.getString("yol", "");
        // Lowercased because the computed digest is written with %02x, which gives lowercase hex.
        String sha = call.getString("sha256", "").toLowerCase();
        Object ol = call.getData().opt("olcu");
        // A missing or non-numeric olcu becomes 0 and then fails the lower bound below.
        long olcu = ol instanceof Number ? ((Number) ol).longValue() : 0;
        // The declared size must lie between 100,000 and 60,000,000 bytes; the same path pattern
        // as brauzer applies.
        if (!yol.matches("^/tetbiq/kalxoz-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk$") || !sha.matches("^[0-9a-f]{64}$")
                || olcu < 100000 || olcu > 60000000) {
            call.reject("yol");
            return;
        }
        String sunucu = getBridge().getServerUrl();
        // Only https is accepted, plus plain http to localhost or 10.0.2.2.
        if (sunucu == null || !(sunucu.startsWith("https://") || sunucu.startsWith("http://localhost")
                || sunucu.startsWith("http://10.0.2.2"))) {
            call.reject("server");
            return;
        }
        String hedef = sunucu.replaceAll("/+$", "") + yol;
        Context ctx = getContext().getApplicationContext();
        synchronized (KILID) {
            // The same hash was already checked and the file still exists, so the call answers
            // hazir:true without downloading again.
            if (sha.equals(hazirSha) && fayl(ctx).isFile()) {
                JSObject h = new JSObject();
                h.put("hazir", true);
                call.resolve(h);
                return;
            }
            // Only one download runs at a time, since every download writes the same ".part" file
            // and settles every queued call with its own outcome.
            if (gedenSha != null && !sha.equals(gedenSha)) {
                call.reject("mesgul");
                return;
            }
            // The call is queued before the same-hash test, so a call that joins a running
            // download is settled by that thread.
            GOZLEYEN.add(call);
            // Eyni apk artıq endirilir: yalnız son faizi yenidən bildir
            if (sha.equals(gedenSha)) {
                // The joining caller only gets the last percentage re-emitted; the running thread
                // will resolve it.
                if (sonFaiz >= 0) {
                    JSObject o = new JSObject();
                    o.put("faiz", sonFaiz);
                    hadise("irelileyis", o);
                }
                return;
            }
            // Claims the download for this hash and resets progress before the thread starts.
            gedenSha = sha;
            sonFaiz = -1;
        }
        // Network and file work run on their own thread; the call stays pending until the loop at
        // the end settles it.
        new Thread(() -> {
            File apk = fayl(ctx);
            File mov = new File(apk.getPath() + ".part");
            String xeta = null;
            try {
                // Deleting the old APK first means qur's isFile check fails until this download
                // has been renamed into place.
                apk.delete();
                HttpURLConnection bag = (HttpURLConnection) new URL(hedef).openConnection();
                try {
                    bag.setConnectTimeout(15000);
                    bag.setReadTimeout(30000);
                    bag.setRequestProperty("User-Agent", "KalxozApp-Yenile");
                    bag.setRequestProperty("Cache-Control", "no-cache");
                    // Any status other than 200 fails with a message such as "http 404".
                    if (bag.getResponseCode() != 200) throw new Exception("http " + bag.getResponseCode());
                    MessageDigest d = MessageDigest.getInstance("SHA-256");
                    long qoyan = 0;
                    try (InputStream a = bag.getInputStream();
                            OutputStream b = new FileOutputStream(mov)) {
                        byte[] buf = new byte[65536];
                        int n;
                        // The loop stops when read returns -1 at end of stream.
                        while ((n = a.read(buf)) > 0) {
                            b.write(buf, 0, n);
                            d.update(buf, 0, n);
                            qoyan += n;
                            // Aborts as soon as more bytes arrive than were declared, so an
                            // oversized body is never fully written.
                            if (qoyan > olcu) throw new Exception("olcu");
                            // Example: with olcu 2,000,000 and 500,000 bytes received, faiz is 25.
                            // qoyan is at most 60,000,000, so qoyan*100 fits easily in a long.
                            int faiz = (int) (qoyan * 100 / olcu);
                            // An event is sent only when the integer percentage changes, which
                            // gives at most about 101 events per download.
                            if (faiz != sonFaiz) {
                                sonFaiz = faiz;
                                JSObject o = new JSObject();
                                o.put("faiz", faiz);
                                hadise("irelileyis", o);
                            }
                        }
                    }
                    // A body shorter than declared fails here with "olcu".
                    if (qoyan != olcu) throw new Exception("olcu");
                    StringBuilder hn = new StringBuilder();
                    // Builds lowercase hex so the result can be compared directly with the
                    // lowercased sha argument.
                    for (byte x : d.digest()) hn.append(String.format("%02x", x));
                    if (!hn.toString().equals(sha)) throw new Exception("sha");

                    // Apk eyni paket olmalı və daha yeni versiya kodu daşımalıdır
                    PackageManager pm = ctx.getPackageManager();
                    // Returns null if the file does not parse as an APK; that case is rejected as
                    // "paket".
                    PackageInfo yeni = pm.getPackageArchiveInfo(mov.getPath(), 0);
                    PackageInfo cari = pm.getPackageInfo(ctx.getPackageName(), 0);
                    if (yeni == null || !ctx.getPackageName().equals(yeni.packageName)) {
                        throw new Exception("paket");
                    }
                    // An equal or lower version code is rejected as "kohne", so a reinstall or
                    // downgrade never reaches qur.
                    if (kodu(yeni) <= kodu(cari)) throw new Exception("kohne");
                    // The rename happens only after every check, so the final path only ever
                    // receives an APK that passed them all.
                    if (!mov.renameTo(apk)) throw new Exception("fayl");
                } finally {
                    bag.disconnect();
                }
            } catch (Exception e) {
                // The exception message becomes the rejection code, such as "olcu", "sha",
                // "paket", "kohne", "fayl" or "http N".
                xeta = e.getMessage() != null ? e.getMessage() : "xeta";
                // The partial file is removed on any failure.
                mov.delete();
            }
            List<PluginCall> sira;
            synchronized (KILID) {
                // Cleared on both success and failure, so a later endir with the same hash starts
                // a fresh download.
                gedenSha = null;
                if (xeta == null) hazirSha = sha;
                // The list is copied under the lock and the calls are settled outside it; calls
                // that queue after the clear belong to the next download.
                sira = new ArrayList<>(GOZLEYEN);
                GOZLEYEN.clear();
            }
            for (PluginCall c : sira) {
                if (xeta == null) {
                    JSObject h = new JSObject();
                    h.put("hazir", true);
                    c.resolve(h);
                } else {
                    c.reject(xeta);
                }
            }
        }, "kx-yenile").start();
    }

    @PluginMethod
    public void qur(PluginCall call) {
        Context ctx = getContext().getApplicationContext();
        File f = fayl(ctx);
        synchronized (KILID) {
            // Checks only that some download succeeded and the file exists; it does not compare
            // against any particular hash.
            if (hazirSha == null || !f.isFile()) {
                call.reject("hazir_deyil");
                return;
            }
        }
        new Thread(() -> {
            int id = 0;
            PackageInstaller.Session sess = null;
            try {
                PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                p.setAppPackageName(ctx.getPackageName());
                // Declares the exact byte count that the session write below must match.
                p.setSize(f.length());
                if (Build.VERSION.SDK_INT >= 31) InstallerCompat.applyApi31(p);
                if (Build.VERSION.SDK_INT >= 34) p.setRequestUpdateOwnership(true);
                id = pi.createSession(p);
                sess = pi.openSession(id);
                try (InputStream a = new FileInputStream(f);
                        OutputStream b = sess.openWrite("kalxoz.apk", 0, f.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = a.read(buf)) > 0) b.write(buf, 0, n);
                    // Flushes the session data to disk before the stream closes and the session is
                    // committed.
                    sess.fsync(b);
                }
                Intent cb = new Intent(ctx, KxYenileQebul.class).setAction(KxYenileQebul.HAL);
                // The session id is used as the request code, so each session gets its own
                // PendingIntent. It is mutable from API 31 so the installer can add its status
                // extras.
                PendingIntent pdi = PendingIntent.getBroadcast(ctx, id, cb,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                // The commit returns at once; the result arrives as a broadcast to KxYenileQebul,
                // so resolving here only means the session was committed.
                sess.commit(pdi.getIntentSender());
                sess.close();
                // Set to null so the catch block never abandons a session that has already been
                // committed.
                sess = null;
                call.resolve();
            } catch (Exception e) {
                if (sess != null) {
                    try {
                        // A failure while abandoning is ignored so that the call still gets
                        // rejected.
                        sess.abandon();
                    } catch (Exception ignore) {
                    }
                }
                call.reject(e.getMessage() != null ? e.getMessage() : "qur");
            }
        }, "kx-qur").start();
    }
}
