package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

/**
 * Back dispatcher. b holds the added callbacks, c the callback of the back gesture in progress.
 * From API 33 it takes the system's back from the activity's window; with no enabled callback,
 * back runs the activity's own back.
 */
public final class BackDispatcher {
    private final Runnable a;
    public final ArrayList<OnBackPressedCallback> b = new ArrayList<>();
    public OnBackPressedCallback c;

    public BackDispatcher(Activity activity, Runnable fallback) {
        this.a = fallback;
        if (Build.VERSION.SDK_INT >= 34) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackAnimationCallback() {
                        @Override
                        public void onBackStarted(BackEvent backEvent) {
                            new BackEventForwarder(BackDispatcher.this, 0).invoke(new BackEventCompat(backEvent));
                        }

                        @Override
                        public void onBackProgressed(BackEvent backEvent) {
                            new BackEventForwarder(BackDispatcher.this, 1).invoke(new BackEventCompat(backEvent));
                        }

                        @Override
                        public void onBackInvoked() {
                            onBackPressed();
                        }

                        @Override
                        public void onBackCancelled() {
                            b();
                        }
                    });
        } else if (Build.VERSION.SDK_INT >= 33) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }

    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        b.add(callback);
    }

    /** The gesture's callback, else the most recently added enabled one; c is cleared. */
    private OnBackPressedCallback d() {
        OnBackPressedCallback callback = c;
        for (int i = b.size() - 1; callback == null && i >= 0; i--) {
            if (b.get(i).isEnabled()) callback = b.get(i);
        }
        c = null;
        return callback;
    }

    public void onBackPressed() {
        OnBackPressedCallback callback = d();
        if (callback != null) callback.handleOnBackPressed();
        else a.run();
    }

    /** Cancels the back gesture in progress. */
    public void b() {
        OnBackPressedCallback callback = d();
        if (callback != null) callback.handleOnBackCancelled();
    }
}
