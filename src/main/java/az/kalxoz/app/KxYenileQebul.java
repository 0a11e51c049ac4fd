/*
 * Receives PackageInstaller's status broadcast for sessions that KxYenilePlugin.qur commits, and
 * forwards it to JS as a "hal" event, which carries "mesaj" on failure.
 */
package az.kalxoz.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.getcapacitor.JSObject;

/** PackageInstaller sessiyasının nəticəsi. hal:
 *  tesdiq  — istifadəçinin təsdiqi lazımdır, təsdiq ekranı açılır
 *  ok      — quraşdırma bitdi
 *  imtina  — quraşdırma dayandırıldı
 *  xeta    — başa çatmadı */
public class KxYenileQebul extends BroadcastReceiver {

    /**
     * Set as the action of the callback intent in qur; onReceive ignores any other action.
     */
    static final String HAL = "az.kalxoz.app.YENILE_HAL";

    @Override
    public void onReceive(Context ctx, Intent in) {
        if (!HAL.equals(in.getAction())) return;
        // A broadcast with no status extra is treated as a failure and reported as "xeta".
        int status = in.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        JSObject o = new JSObject();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // For a pending user action the system puts its confirmation intent in EXTRA_INTENT;
            // it needs NEW_TASK because it is started from a receiver context.
            Intent at = Build.VERSION.SDK_INT >= 33
                    ? in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : in.getParcelableExtra(Intent.EXTRA_INTENT);
            if (at != null) {
                at.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // If the launch fails, JS is still told "tesdiq".
                    ctx.startActivity(at);
                } catch (Exception ignore) { }
            }
            o.put("hal", "tesdiq");
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            o.put("hal", "ok");
        } else {
            o.put("hal", status == PackageInstaller.STATUS_FAILURE_ABORTED ? "imtina" : "xeta");
            String a = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // When there is no message, the numeric status code is sent as text instead.
            o.put("mesaj", a == null ? String.valueOf(status) : a);
        }
        KxYenilePlugin.hadise("hal", o);
    }
}
