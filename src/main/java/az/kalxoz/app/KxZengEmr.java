/*
 * Handles the two call-notification buttons broadcast to this receiver. The end action raises a
 * "zengBitir" event through KxAyarPlugin, and when no MainActivity is alive it also stops
 * KxZengServis itself. The reject action removes the call notification and, for a positive call id
 * with a well-formed token, posts the rejection to the configured server on a background thread.
 * The broadcast is held open with goAsync until sendReject ends.
 */
package az.kalxoz.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Zəng bildirişlərindəki "Bitir" və "Rədd" düymələrini qəbul edir.
 */
public class KxZengEmr extends BroadcastReceiver {

    /**
     * BITIR is the action KxZengServis sets on its end and exit buttons; both strings are compared
     * by equals in onReceive.
     */
    static final String BITIR = "az.kalxoz.app.ZENG_BITIR";
    static final String REDD = "az.kalxoz.app.ZENG_REDD";

    @Override
    public void onReceive(Context ctx, Intent in) {
        String a = in.getAction();
        if (BITIR.equals(a)) {
            KxAyarPlugin.hadise("zengBitir", new JSObject());
            // Tətbiq canlı deyilsə zəng xidmətini burada dayandırırıq.
            if (!MainActivity.canli)
                KxZengServis.dayan(ctx);
        } else if (REDD.equals(a)) {
            int zid = in.getIntExtra("zid", 0);
            String t = in.getStringExtra("t");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The notification is removed under tag KxZeng.teq(zid) with id 0, the same pair
            // MainActivity cancels when a call intent opens it.
            if (nm != null)
                nm.cancel(KxZeng.teq(zid), 0);
            // The token must be exactly 32 lowercase hex characters and the id positive; otherwise
            // only the notification is removed and nothing is sent.
            if (zid > 0 && t != null && t.matches("^[0-9a-f]{32}$")) {
                String sunucu;
                try {
                    sunucu = CapConfig.loadDefault(ctx).getServerUrl();
                } catch (Exception e) {
                    return;
                }
                // Token yalnız https, localhost və emulyator ünvanına göndərilir.
                if (sunucu == null || !(sunucu.startsWith("https://") || sunucu.startsWith("http://localhost")
                        || sunucu.startsWith("http://10.0.2.2")))
                    return;
                // Every early return above happens before goAsync, so no pending result is left
                // open; from here sendReject calls finish on every path.
                final PendingResult pr = goAsync();
                new Thread(() -> sendReject(sunucu, zid, t, pr), "kx-zeng-redd").start();
            }
        }
    }

    public static void sendReject(String host, int zid, String t, final PendingResult pr) {
        try {
            // Trailing slashes are stripped so exactly one slash joins host and path.
            HttpURLConnection c = (HttpURLConnection) new URL(
                    host.replaceAll("/+$", "") + "/?zeng=redd_acar").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // For zid 42 the body becomes "id=42&t=" followed by the URL-encoded token.
            byte[] b = ("id=" + zid + "&t=" + URLEncoder.encode(t, "UTF-8")).getBytes("UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(b);
            }
            // Reading the response code makes the request complete; the code itself is not
            // checked.
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            // Xəta olarsa səssizcə keçilir.
        } finally {
            pr.finish();
        }
    }
}
