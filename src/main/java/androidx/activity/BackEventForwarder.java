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
    public final int kind;
    public final BackDispatcher dispatcher;

    public BackEventForwarder(BackDispatcher dispatcher, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invoke(Object obj) {
        OnBackPressedCallback callback;
        BackEventCompat backEvent = (BackEventCompat) obj;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                // Walks the list backwards, so the most recently added enabled callback wins. An
                // empty list, or one with no enabled callback, yields null.
                ListIterator<OnBackPressedCallback> iterator =
                        dispatcher.callbacks.listIterator(dispatcher.callbacks.size());
                while (true) {
                    if (!iterator.hasPrevious()) {
                        callback = null;
                        break;
                    }
                    callback = iterator.previous();
                    if (callback.isEnabled()) {
                        break;
                    }
                }
                // dispatcher.onBackCancelled() runs only while a callback is still recorded in
                // inProgressCallback, and before it is overwritten.
                if (dispatcher.inProgressCallback != null) {
                    dispatcher.onBackCancelled();
                }
                // inProgressCallback is stored even when null, so later progress events start
                // with nothing recorded.
                dispatcher.inProgressCallback = callback;
                if (callback != null) {
                    callback.handleOnBackStarted(backEvent);
                }
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                // Progress goes to the callback recorded at start. Only when none was recorded is
                // the list searched again, and that result is not stored in inProgressCallback.
                OnBackPressedCallback progressCallback = dispatcher.inProgressCallback;
                if (progressCallback == null) {
                    ListIterator<OnBackPressedCallback> progressIterator =
                            dispatcher.callbacks.listIterator(dispatcher.callbacks.size());
                    while (true) {
                        if (!progressIterator.hasPrevious()) {
                            progressCallback = null;
                            break;
                        }
                        progressCallback = progressIterator.previous();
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
