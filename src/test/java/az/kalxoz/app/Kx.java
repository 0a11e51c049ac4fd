/*
 * Shared Robolectric helpers. They launch MainActivity through its full lifecycle, call Capacitor
 * plugin methods and subscribe to plugin events as the page would, advance the main looper, and
 * collect the visible texts of a window.
 */
package az.kalxoz.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Testlərin ortaq köməkçisi: tətbiqi açır, səhifə kimi plaginləri çağırır və hadisələri dinləyir. */
final class Kx {
    private Kx() { }

    /** Launcher kimi: create, start, resume. */
    static MainActivity ac() {
        // setup() also makes the activity visible, so its decor view is attached and yazilar can
        // walk it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Arguments alternate key and value, e.g. js("id", "x") gives {"id":"x"}. A key that is not a
     * String throws ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static JSObject js(Object... kv) {
        JSObject o = new JSObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static void gozle(long ms) {
        // Advances the paused main looper's clock by ms and runs tasks due by then; 0 runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Səhifənin çağırışı; nəticə JSObject, boş resolve üçün "ok", rədd üçün onun mətni. */
    static Object cagir(MainActivity a, String plugin, String metod, Object... kv) throws Exception {
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        // An error takes precedence over data, and a resolve without data is recorded as "ok".
        a.getBridge().callPluginMethod(plugin, metod, js(kv), (d, e) -> q.add(e != null ? e : d != null ? d : "ok"));
        Object r = null;
        // Up to 300 rounds of idling plus a 20 ms poll, about 6 seconds, after which null is
        // returned.
        for (int i = 0; i < 300 && r == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            r = q.poll(20, TimeUnit.MILLISECONDS);
        }
        return r;
    }

    /** Səhifənin addListener-i; gələn hadisələrin siyahısı. */
    static List<JSObject> dinle(MainActivity a, String plugin, String hadise) {
        List<JSObject> l = Collections.synchronizedList(new ArrayList<>());
        // The call stays open, so every event adds its data; the list is synchronized in case
        // events arrive off the test thread.
        a.getBridge().callPluginMethod(plugin, "addListener", js("eventName", hadise), (d, e) -> l.add(d));
        return l;
    }

    /** Ekranda görünən yazılar. */
    static List<String> yazilar(android.app.Activity a) {
        // TextView subclasses such as Button and EditText count too, in depth-first order with
        // parents before children.
        return gorunusler(a.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.TextView)
                .map(v -> ((android.widget.TextView) v).getText().toString()).collect(java.util.stream.Collectors.toList());
    }

    /** Ağacdakı bütün görünüşlər. */
    static List<View> gorunusler(View v) {
        List<View> l = new ArrayList<>();
        l.add(v);
        if (v instanceof ViewGroup) {
            // Recursion adds each child's whole subtree right after the child.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(gorunusler(((ViewGroup) v).getChildAt(i)));
        }
        return l;
    }
}
