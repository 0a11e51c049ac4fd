/*
 * Routes back presses, and from API 34 predictive back gestures, to the most recently added
 * enabled OnBackPressedCallback. When no enabled callback exists, it runs the fallback Runnable
 * instead. The constructor registers with the activity's OnBackInvokedDispatcher. On 34+ gesture
 * start and progress go through BackEventForwarder (kinds 0 and 1), and release and cancel go to
 * onBackPressed and onBackCancelled. On 33 only the release is registered. Below 33 nothing is
 * registered, so callers must invoke onBackPressed themselves. BackEventForwarder records the
 * chosen callback in inProgressCallback at gesture start, and takeCallback consumes it so the
 * gesture's end reaches the callback that saw its start.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

/**
 * Back dispatcher: callbacks holds the added callbacks, inProgressCallback the callback of the
 * back gesture in progress. From API 33 it takes the system's back from the activity's window;
 * with no enabled callback, back runs the activity's own back.
 */
public final class BackDispatcher {
    /**
     * Runs only from onBackPressed, when takeCallback finds neither a gesture callback nor an
     * enabled one, e.g. with an empty list.
     */
    private final Runnable fallback;
    /**
     * Later entries take precedence. The list is public because BackEventForwarder scans it
     * directly.
     */
    public final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    /**
     * Written by BackEventForwarder at gesture start, possibly as null, and cleared by every
     * takeCallback.
     */
    public OnBackPressedCallback inProgressCallback;

    public BackDispatcher(Activity activity, Runnable fallback) {
        this.fallback = fallback;
        // The 34 check must come first because OnBackAnimationCallback only exists from API 34.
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
                            // Qualified because the anonymous class declares its own
                            // onBackCancelled; an unqualified call would recurse into itself.
                            BackDispatcher.this.onBackCancelled();
                        }
                    });
        } else if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 only the release reaches this dispatcher, so callbacks never see start,
            // progress or cancel.
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }

    /**
     * Appending makes the new callback win over all earlier ones. A callback added twice appears
     * twice.
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    /**
     * The gesture's callback, else the most recently added enabled one; inProgressCallback is
     * cleared.
     */
    private OnBackPressedCallback takeCallback() {
        // The gesture's callback is used even if it has since been disabled. Example: with no
        // gesture and [A enabled, B disabled], i=1 skips B and i=0 picks A.
        OnBackPressedCallback callback = inProgressCallback;
        for (int i = callbacks.size() - 1; callback == null && i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) callback = callbacks.get(i);
        }
        // Cleared on every call, so a second release or cancel without a new start falls back to
        // searching the list.
        inProgressCallback = null;
        return callback;
    }

    public void onBackPressed() {
        OnBackPressedCallback callback = takeCallback();
        // The fallback runs only when there is no recorded gesture callback and no enabled one.
        if (callback != null) callback.handleOnBackPressed();
        else fallback.run();
    }

    /** Cancels the back gesture in progress. */
    public void onBackCancelled() {
        // Cancel has no fallback; with nothing chosen it only clears inProgressCallback.
        OnBackPressedCallback callback = takeCallback();
        if (callback != null) callback.handleOnBackCancelled();
    }
}
