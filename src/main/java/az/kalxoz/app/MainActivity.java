/*
 * Hosts the Capacitor web view and adds native behaviour around it. A splash overlay covers the
 * page until the first real page finishes loading, with a 15 s fallback. The back button first
 * asks the page through window.kxGeri and then walks the web history. Call intents can show the
 * activity over the lock screen and then either notify a running page or load a path on the
 * server. The static flags canli and acik publish whether the activity exists and whether it is in
 * front, and KxZengEmr reads canli to decide who stops the call service.
 */
package az.kalxoz.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {

    /**
     * Holds the last exit dialog so that repeated back presses do not stack dialogs.
     */
    private AlertDialog cixisD;

    // === Açılış ekranı — WebView yüklənənə qədər onun üstünü örtür.
    private View acilis;
    /**
     * Animates the bar from 0 to 900; fadeOutSplash cancels it before jumping the bar to 1000.
     */
    private ValueAnimator ireli;                  // yükləmə sətrini yavaş irəlilədən animasiya
    /**
     * Main-looper handler, so acilisGizle can be called from any thread and the 15 s fallback runs
     * on the UI thread.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Builds the overlay and adds it with addContentView above the bridge's content, so it must
     * run after super.onCreate. fadeOutSplash finds the progress bar by child position, which
     * makes the order of the addView calls here load-bearing.
     */
    private void acilisGoster() {
        android.widget.FrameLayout r = new android.widget.FrameLayout(this);
        r.setBackgroundColor(android.graphics.Color.parseColor("#003300"));
        r.setClickable(true); // toxunuşları udur, altdakı WebView-a ötürmür

        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.kx_acilis);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        r.addView(bg, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // yazını alt tərəfdə rahat oxumaq üçün tündləşən pərdə
        View pard = new View(this);
        pard.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x00, 0x99001A00, 0xF2001400 }));
        android.widget.FrameLayout.LayoutParams pp = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM);
        // The curtain covers the bottom 42% of the screen height; on a 2000 px tall display that
        // is 840 px.
        pp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.42f);
        r.addView(pard, pp);

        // === başlıq + şüar + yükləmə sətri (alt hissədə) ===
        LinearLayout alt = new LinearLayout(this);
        alt.setOrientation(LinearLayout.VERTICAL);
        alt.setGravity(Gravity.CENTER_HORIZONTAL);
        alt.setPadding(dpToPx(32), 0, dpToPx(32), dpToPx(56));

        TextView title = new TextView(this);
        title.setText("Kalxoz");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 34);
        title.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        title.setShadowLayer(dpToPx(6), 0, dpToPx(2), 0xCC000000);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        alt.addView(title);

        TextView aciqlama = new TextView(this);
        aciqlama.setText("Torpağın bərəkəti — kolxozun gücü");
        aciqlama.setTextColor(0xFFFFD24A);
        aciqlama.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        aciqlama.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        aciqlama.setShadowLayer(dpToPx(4), 0, dpToPx(1), 0xCC000000);
        aciqlama.setPadding(0, dpToPx(4), 0, dpToPx(22));
        aciqlama.setGravity(Gravity.CENTER_HORIZONTAL);
        alt.addView(aciqlama);

        // === yükləmə sətri ===
        ProgressBar sirka = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 makes the animator's 900 equal to 90%, leaving the last 10% for
        // fadeOutSplash.
        sirka.setMax(1000);
        sirka.setProgressTintList(ColorStateList.valueOf(0xFF2FB84F));
        sirka.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF)); // boş hissə yarımşəffaf ağ
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dpToPx(240), dpToPx(8));
        sp.gravity = Gravity.CENTER_HORIZONTAL;
        alt.addView(sirka, sp);

        TextView gelisat = new TextView(this);
        gelisat.setText("Yüklənir…");
        gelisat.setTextColor(0xFFE8FFE8);
        gelisat.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        gelisat.setPadding(0, dpToPx(10), 0, 0);
        gelisat.setGravity(Gravity.CENTER_HORIZONTAL);
        alt.addView(gelisat);

        r.addView(alt, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView stacks the overlay over the existing content without replacing it; acilis
        // keeps the reference until the fade starts.
        addContentView(r, lp);
        acilis = r;

        // Sətri 6 saniyədə yavaş-yavaş 90%-ə qədər irəlilət; qalanını
        // fadeOutSplash() bir anda 100-ə çəkir.
        ireli = ValueAnimator.ofInt(0, 900);
        ireli.setDuration(6000);
        // With a deceleration factor of 2, early progress is fast and the bar creeps toward 900
        // near the end of the 6 s.
        ireli.setInterpolator(new DecelerateInterpolator(2f));
        ireli.addUpdateListener(a -> sirka.setProgress((Integer) a.getAnimatedValue()));
        ireli.start();

        // ehtiyat: səhifə bitməsə belə 15 s sonra açılış ekranı götürülür.
        mainHandler.postDelayed(() -> acilisGizle(), 15000);
    }

    /** Yükləmə sətrini 100-ə çəkir, açılış ekranını solduraraq silir. */
    private void fadeOutSplash() {
        // acilis is cleared before anything else, so later calls from onPageFinished, the auth
        // prompt or the 15 s timer do nothing and the fade runs only once.
        if (acilis == null) return;
        final View s = acilis;
        acilis = null;
        if (ireli != null) ireli.cancel();
        if (s instanceof ViewGroup) {
            // Overlay children are the image at 0, the curtain at 1 and the text column at 2;
            // inside the column, the title is at 0, the slogan at 1, the bar at 2 and the label at
            // 3. If that order changes, the instanceof check just skips the jump to 1000.
            ViewGroup alt = (ViewGroup) ((ViewGroup) s).getChildAt(2);
            ProgressBar bar = alt != null && alt.getChildAt(2) instanceof ProgressBar ? (ProgressBar) alt.getChildAt(2) : null;
            if (bar != null) bar.setProgress(1000);
        }
        // Fades after 250 ms over 380 ms and then detaches the overlay. A fully transparent
        // overlay would still swallow touches, because it is clickable.
        s.animate().alpha(0f).setStartDelay(250).setDuration(380).withEndAction(new Runnable() {
            public void run() {
                ViewGroup p = (ViewGroup) s.getParent();
                if (p != null) p.removeView(s);
            }
        }).start();
    }

    /** Çıxmağı soruşur; dialoq artıq açıqdırsa yenisini göstərmir. */
    private void cixisSor() {
        if (cixisD != null && cixisD.isShowing()) return;
        cixisD = new AlertDialog.Builder(this)
                .setMessage("Kalxozdan çıxmaq istəyirsiniz?")
                .setPositiveButton("Bəli", (d, w) -> finish())
                .setNegativeButton("Xeyr", null)
                .show();
        // The dialog buttons exist only after show(), so the caps setting is applied afterwards
        // and guarded against null.
        TextView beli = cixisD.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView xeyr = cixisD.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (beli != null) beli.setAllCaps(false);
        if (xeyr != null) xeyr.setAllCaps(false);
    }

    // === Geri düyməsi ===
    // Əvvəlcə səhifənin öz window.kxGeri() funksiyası çağırılır:
    // * 'oldu' — səhifə geri getməni özü etdi;
    // * 'sade' — WebView-da adi bir addım geri, mümkün deyilsə çıxış sualı;
    // * əks halda tarixçədə yolu (hash-sız) fərqli olan əvvəlki oyun səhifəsi
    //   axtarılır, tapılmasa çıxış soruşulur.
    private void geri() {
        // Without a bridge or web view there is no page to consult, so back goes straight to the
        // exit question.
        if (getBridge() == null || getBridge().getWebView() == null) {
            cixisSor();
            return;
        }
        WebView wv = getBridge().getWebView();
        // The script maps a true result from kxGeri to 'oldu' and 'sade' to itself; a missing
        // function, any other value or a thrown error yields an empty string.
        wv.evaluateJavascript("(function(){try{var r=window.kxGeri&&window.kxGeri();"
                        + "return r===true?'oldu':(r==='sade'?'sade':'')}catch(e){return ''}})()",
                raw -> {
                    // evaluateJavascript returns JSON, so a string result arrives quoted and the
                    // quotes are stripped, turning "\"sade\"" into sade.
                    String sn = raw == null ? "" : raw.replace("\"", "");
                    if ("oldu".equals(sn)) return;   // səhifə geri getməni özü etdi
                    if ("sade".equals(sn)) {
                        if (wv.canGoBack()) wv.goBack();
                        else cixisSor();
                        return;
                    }
                    // Yalnız hash-ı fərqli olan qeydləri və oyun səhifəsi olmayanları keç.
                    WebBackForwardList h = wv.copyBackForwardList();
                    int ind = h.getCurrentIndex();
                    String haraJos = ind >= 0 ? yol(h.getItemAtIndex(ind).getUrl()) : "";
                    int geriGit = 0;
                    // Walks back from the entry before the current one. Example: history A, B, B#x
                    // with B#x current at index 2; B matches the current path and is skipped, and
                    // A, if it is an http(s) page, gives geriGit 0 − 2 = −2. An index of −1 skips
                    // the loop.
                    for (int i = ind - 1; i >= 0; i--) {
                        String s = h.getItemAtIndex(i).getUrl();
                        if (yol(s).equals(haraJos)) continue;
                        if (oyunSehifesi(s)) { geriGit = i - ind; break; }
                    }
                    // A geriGit of 0 means no suitable entry was found, so the exit question is
                    // asked instead.
                    if (geriGit != 0) wv.goBackOrForward(geriGit);
                    else cixisSor();
                });
    }

    /** Ünvandan hash hissəsini atır. */
    public static String yol(String u) {
        // For example, null gives "", and "page#a" gives "page"; a URL without # is returned
        // unchanged.
        if (u == null) return "";
        int h = u.indexOf('#');
        return h >= 0 ? u.substring(0, h) : u;
    }

    /** http(s) ünvanıdır və oflayn səhifə deyil. */
    private boolean oyunSehifesi(String u) {
        return u != null && (u.startsWith("http://") || u.startsWith("https://"))
                && !u.contains("offline.html");
    }

    /** Kilid ekranının üstündə göstərməni və ekranı yandırmanı açır/bağlayır. */
    public void kilidUstu(boolean ac) {
        // API 27 and up have activity methods for this; older versions toggle the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(ac);
            setTurnScreenOn(ac);
        } else {
            if (ac) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Bundle qvar) {
        // canli is set before any other setup, so the activity counts as alive from the start of
        // creation.
        MainActivity.canli = true;
        // Capacitor plugins must be registered before super.onCreate creates the bridge.
        registerPlugin(KxAyarPlugin.class);
        registerPlugin(KxYenilePlugin.class);
        // Bildiriş kanalları super.onCreate-dən əvvəl qurulur.
        KxKanallar.qur(this);
        super.onCreate(qvar);
        // The splash and the client below need the bridge and content that super.onCreate created.
        acilisGoster();
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Replacing the client routes page-finish and HTTP-auth callbacks to MainWebViewClient.
        getBridge().setWebViewClient(new MainWebViewClient(this, getBridge()));
        // Soyuq başlanğıc — tətbiq zəng bildirişindən açılıbsa.
        zengIntent(getIntent(), true);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                geri();
            }
        });
    }

    @Override
    public void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // setIntent makes getIntent return the newest intent; soyuq false marks the activity as
        // already running.
        setIntent(in);
        zengIntent(in, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.acik = true;

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // Cancels the after-update notification each time the activity comes to the front.
            nm.cancel(KxYenilendi.BILDIRIS);
        }
    }

    @Override
    public void onPause() {
        // acik is cleared before super.onPause, the reverse order of onResume.
        MainActivity.acik = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // With canli false, a later end-button broadcast makes KxZengEmr stop the service itself.
        MainActivity.canli = false;
        KxAyarPlugin.zilDayandir(this);
        KxZengServis.dayan(this);
        super.onDestroy();
    }

    private void zengIntent(Intent in, boolean soyuq) {
        // Only intents with the KxZeng.HEREKET action are handled. Clearing the action makes the
        // same Intent object, if getIntent returns it again, be ignored.
        if (in == null || !KxZeng.HEREKET.equals(in.getAction())) return;
        in.setAction(null);   // eyni intent təkrar işlənməsin
        int id = in.getIntExtra("zid", 0);
        String url = in.getStringExtra("u");
        if (id > 0) {
            KxZeng.niyyetZid = id;
            KxZeng.niyyetQebul = in.getBooleanExtra("qebul", false);
            // A positive id shows the activity over the lock screen and removes the call
            // notification under the same tag and id pair that KxZengEmr cancels.
            kilidUstu(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(KxZeng.teq(id), 0);
            // A warm start only raises "zengGeldi" and returns without loading a path; a cold
            // start falls through to the URL loading below.
            if (!soyuq) {
                // Tətbiq artıq açıqdır — səhifəyə xəbər ver.
                KxAyarPlugin.hadise("zengGeldi", new JSObject());
                return;
            }
        }
        // Verilmiş yol etibarlıdırsa server ünvanına əlavə edib aç.
        String h = getBridge() != null ? getBridge().getServerUrl() : null;
        // Trailing slashes on the server URL are removed before the path is appended, so a server
        // URL ending in "/" plus "/x" yields a single slash. Nothing loads if KxZeng.yolOk rejects
        // the path or the bridge is missing.
        if (KxZeng.yolOk(url) && h != null) {
            getBridge().getWebView().loadUrl(h.replaceAll("/+$", "") + url);
        }
    }

    /**
     * volatile, so flag writes from the UI thread are visible to readers on other threads.
     */
    static volatile boolean canli;
    static volatile boolean acik;

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Exposes the private dp conversion to MainWebViewClient for its dialog padding.
     */
    public static int sixteenDp(MainActivity a) { return a.dpToPx(16); }

    /** Açılış ekranını götürür. */
    public static void dismissSplashOverlay(MainActivity a) { a.acilisGizle(); }
    /**
     * Can be called from any thread; the fade itself always runs on the main thread.
     */
    private void acilisGizle() {
        mainHandler.post(new Runnable() { public void run() { fadeOutSplash(); } });
    }
}
