/*
 * Shows and clears notifications for calls that arrive as push data maps. If the app is open,
 * gelen only forwards the call id to JS through KxAyarPlugin; otherwise it posts an ongoing,
 * full-screen call notification with show, answer and reject intents. son cancels that
 * notification and, when s is "1", posts a missed-call notification under the same tag and id.
 * Each PendingIntent's request code comes from zid*10 plus an offset so that different calls keep
 * separate extras.
 */
package az.kalxoz.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.getcapacitor.JSObject;

import java.util.Map;

/**
 * Push ilə gələn zəngin bildirişləri.
 */
final class KxZeng {

    private KxZeng() {}

    /** Zəng bildirişindən MainActivity-ni açan niyyətin hərəkəti. */
    static final String HEREKET = "az.kalxoz.app.ZENG";

    static volatile boolean niyyetQebul = false;
    static volatile int niyyetZid = 0;

    /** qebul=true — "Cavab ver" düyməsindən açılış. */
    public static Intent ac(Context ctx, String u, int zid, boolean qebul) {
        // A u that fails yolOk is replaced by "/", so MainActivity only ever receives a relative
        // path.
        return new Intent(ctx, MainActivity.class)
                .setAction(HEREKET)
                .putExtra("u", yolOk(u) ? u : "/")
                .putExtra("zid", zid)
                .putExtra("qebul", qebul)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * A null or non-numeric value gives 0, which gelen and son treat as invalid and ignore.
     */
    private static int reqem(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /** Gələn zəng: tətbiq açıqdırsa JS-ə hadisə, yoxsa tam ekranlı zəng bildirişi. */
    public static void gelen(Context ctx, Map<String, String> m) {
        int zid = reqem(m.get("zid"));
        if (zid <= 0) return;
        String t = m.get("t") != null ? m.get("t") : "Kalxoz";
        String b = m.get("b") != null ? m.get("b") : "Zəng edir…";
        String u = m.get("u");
        // With the activity open, only zid is sent; t, b and u are not used on this path.
        if (MainActivity.acik) {
            JSObject d = new JSObject();
            d.put("zid", zid);
            KxAyarPlugin.hadise("zengGeldi", d);
            return;
        }
        // Example: zid 7 gives request codes 71 for show, 72 for answer and 73 for reject, and son
        // uses 74 for the missed-call tap.
        int base = zid * 10;
        PendingIntent goster = PendingIntent.getActivity(ctx, base + 1, ac(ctx, u, zid, false),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent qebul = PendingIntent.getActivity(ctx, base + 2, ac(ctx, u, zid, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Reject goes to the KxZengEmr broadcast with zid and the rt text rather than opening the
        // app.
        PendingIntent redd = PendingIntent.getBroadcast(ctx, base + 3,
                new Intent(ctx, KxZengEmr.class)
                        .setAction(KxZengEmr.REDD)
                        .putExtra("zid", zid)
                        .putExtra("t", m.get("rt") != null ? m.get("rt") : ""),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? ChannelBuilder.callBuilder(ctx) : new Notification.Builder(ctx);
        nb.setSmallIcon(R.drawable.ic_stat_kalxoz)
          .setColor(0xFF2B752B)
          .setContentTitle(t).setContentText(b)
          .setCategory(Notification.CATEGORY_CALL)
          .setOngoing(true)
          .setAutoCancel(false)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setContentIntent(goster)
          .setFullScreenIntent(goster, true)
          .setGroup("kx_zeng_gelen");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ChannelBuilder.applyCallOptions(nb);
        else nb.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);

        // From API 31 CallStyle draws the reject and answer buttons itself; older versions get two
        // plain actions in the same order.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            nb.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder()
                    .setName(t).setImportant(true).build(), redd, qebul));
        } else {
            nb.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat_kalxoz),
                    "Rədd et", redd).build());
            nb.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat_kalxoz),
                    "Cavab ver", qebul).build());
        }
        Notification n = nb.build();
        // Set on the built Notification so the alert sound keeps repeating until the notification
        // is cancelled or the shade is opened.
        n.flags |= Notification.FLAG_INSISTENT;

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // The pair of teq(zid) and id 0 is what son cancels and replaces.
            try { nm.notify(teq(zid), 0, n); } catch (Exception e) { }
        }
    }

    /** Zəng bitdi: bu zəngin bildirişini söndür; s=1 olarsa cavabsız zəng bildirişi göstər. */
    public static void son(Context ctx, Map<String, String> m) {
        int zid = reqem(m.get("zid"));
        if (zid <= 0) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // The ringing notification is cancelled whether or not a missed-call notification
            // follows.
            nm.cancel(teq(zid), 0);

            if ("1".equals(m.get("s"))) {
                // The intent carries zid 0, so opening the missed-call notification does not
                // reference a live call.
                PendingIntent ac = PendingIntent.getActivity(ctx, zid * 10 + 4,
                        ac(ctx, m.get("u"), 0, false),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder nb = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        ? ChannelBuilder.defaultBuilder(ctx) : new Notification.Builder(ctx);
                nb.setSmallIcon(R.drawable.ic_stat_kalxoz)
                  .setColor(0xFF2B752B)
                  .setContentTitle(m.get("t") != null ? m.get("t") : "Kalxoz")
                  .setContentText(m.get("b") != null ? m.get("b") : "Cavabsız zəng")
                  .setCategory("missed_call")
                  .setContentIntent(ac)
                  .setAutoCancel(true);
                // The same tag and id make this replace any leftover notification for the call.
                try { nm.notify(teq(zid), 0, nb.build()); } catch (Exception e) {}
            }
        }
    }

    /** Zəng bildirişinin teqi. */
    public static String teq(int zid) { return "zeng-" + zid; }

    /** Yalnız tətbiqin öz nisbi yolu: "/" ilə başlayır, "//" ilə yox, 300 simvoldan qısa. */
    public static boolean yolOk(String u) {
        return u != null && u.startsWith("/") && !u.startsWith("//") && u.length() < 300;
    }
}
