package androidx.activity;

import java.util.ListIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind selects the behaviour: 0 starts a back gesture and any other value forwards progress. Both
 * branches ignore the result.
 */
public final class BackEventForwarder implements Function1 {
    public final int b;
    public final BackDispatcher c;

    public BackEventForwarder(BackDispatcher dispatcher, int kind) {
        this.b = kind;
        this.c = dispatcher;
    }

    @Override
    public final Object invoke(Object obj) {
        OnBackPressedCallback callback;
        int kind = this.b;
        BackEventCompat backEvent = (BackEventCompat) obj;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                BackDispatcher dispatcher = this.c;
                // Walks the list backwards, so the most recently added enabled callback wins. An
                // empty list, or one with no enabled callback, yields null.
                ListIterator iterator = dispatcher.b.listIterator(dispatcher.b.size());
                while (true) {
                    if (!iterator.hasPrevious()) {
                        callback = null;
                        break;
                    }
                    callback = (OnBackPressedCallback) iterator.previous();
                    if (callback.isEnabled()) {
                        break;
                    }
                }
                OnBackPressedCallback startedCallback = callback;
                // dispatcher.b() runs only while a callback is still recorded in c, and before c
                // is overwritten.
                if (dispatcher.c != null) {
                    dispatcher.b();
                }
                // c is stored even when null, so later progress events start with nothing
                // recorded.
                dispatcher.c = startedCallback;
                if (startedCallback != null) {
                    startedCallback.handleOnBackStarted(backEvent);
                }
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                BackDispatcher progressDispatcher = this.c;
                // Progress goes to the callback recorded at start. Only when none was recorded is
                // the list searched again, and that result is not stored in c.
                OnBackPressedCallback progressCallback = progressDispatcher.c;
                if (progressCallback == null) {
                    ListIterator progressIterator = progressDispatcher.b.listIterator(progressDispatcher.b.size());
                    while (true) {
                        if (!progressIterator.hasPrevious()) {
                            progressCallback = null;
                            break;
                        }
                        progressCallback = (OnBackPressedCallback) progressIterator.previous();
                        if (progressCallback.isEnabled()) {
                            break;
                        }
                    }
                }
                if (progressCallback != null) {
                    progressCallback.handleOnBackProgressed(backEvent);
                }
                return Unit.INSTANCE;
        }
    }
}
