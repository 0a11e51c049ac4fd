package az.kalxoz.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/** API 26+: bildiriş qurucuları öz kanalları ilə; səs və titrəmə kanaldadır. */
final class ChannelBuilder {

    private ChannelBuilder() { }

    static Notification.Builder callBuilder(Context ctx) {
        return new Notification.Builder(ctx, KxKanallar.ZENG);
    }

    static Notification.Builder defaultBuilder(Context ctx) {
        return new Notification.Builder(ctx, KxKanallar.MESAJ);
    }

    static Notification.Builder newBuilder(Context ctx) {
        return new Notification.Builder(ctx, KxKanallar.DAVAM);
    }

    /** The channel carries the sound and vibration; the builder keeps maximum priority. */
    static void applyCallOptions(Notification.Builder nb) {
        nb.setPriority(Notification.PRIORITY_MAX);
    }

    static void startForegroundService(Context ctx, Intent in) {
        ctx.startForegroundService(in);
    }
}
