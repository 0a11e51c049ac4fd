/*
 * Tests back handling in MainActivity. A back press makes the app evaluate JavaScript in the page,
 * and the answer the test feeds back decides the outcome. The outcome is to stay, go back one
 * step, skip entries to an earlier page, or ask to exit. The gesture test drives the
 * OnBackAnimationCallback that BackDispatcher registers and checks inProgressCallback at each
 * stage.
 */
package az.kalxoz.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import androidx.activity.BackDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GeriTest {

    /** Geri düyməsi; səhifənin kxGeri cavabı verilir. */
    private static void geri(MainActivity a, String cavab) {
        a.onBackPressed();
        // The answer is given as JSON text, the form evaluateJavascript delivers: "\"oldu\"" is a
        // JSON string and "null" is a JavaScript null.
        shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(cavab);
        // Idling for 0 ms runs the main-looper tasks already posted, so the app's reaction to the
        // answer completes before assertions.
        Kx.gozle(0);
    }

    private static AlertDialog sual() {
        // The latest dialog may be an earlier, dismissed one, so it counts only while still
        // showing.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void geri_duymesi_kxGeri_cavabi() {
        MainActivity a = Kx.ac();
        WebView wv = a.getBridge().getWebView();
        ShadowWebView sw = shadowOf(wv);
        String u = "http://localhost:38917";
        sw.pushEntryToHistory(u + "/ferma");
        sw.pushEntryToHistory(u + "/otaq");
        // With history /ferma, /otaq the current entry is /otaq. The answer "oldu" leaves the URL
        // unchanged and shows no dialog.
        geri(a, "\"oldu\"");       // səhifə özü etdi
        assertEquals(u + "/otaq", wv.getUrl());
        assertNull(sual());
        geri(a, "\"sade\"");       // adi bir addım
        assertEquals(u + "/ferma", wv.getUrl());
        // Tarixçə: eyni yolun hash-ları və oflayn səhifə keçilir, əvvəlki oyun səhifəsinə qayıdılır.
        sw.pushEntryToHistory(u + "/offline.html");
        sw.pushEntryToHistory(u + "/bazar#1");
        sw.pushEntryToHistory(u + "/bazar#2");
        // The empty answer goes back past /bazar#1 (same path as the current /bazar#2) and
        // /offline.html, landing on /ferma.
        geri(a, "\"\"");
        assertEquals(u + "/ferma", wv.getUrl());
        assertNull(sual());
    }

    @Test
    public void geri_cixis_suali() {
        MainActivity a = Kx.ac();
        // With a single history entry there is nowhere to go, so the exit dialog appears.
        geri(a, "\"sade\"");       // geri gedəcək yer yoxdur
        sual().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Kx.gozle(0);
        assertFalse(a.isFinishing());
        // A null answer also leads to the exit dialog; its positive button finishes the activity.
        geri(a, "null");           // tarixçədə əvvəlki oyun səhifəsi yoxdur
        sual().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kx.gozle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void geri_jesti() {
        // Manifestdəki enableOnBackInvokedCallback (buradakı aapt onu tərtib edə bilmir).
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity a = Kx.ac();
        // The cast holds only if the API 34+ branch of BackDispatcher registered the top callback,
        // which requires enableOnBackInvokedCallback to be set above.
        OnBackAnimationCallback jest = (OnBackAnimationCallback) a.getWindow().getDecorView()
                .getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        BackDispatcher d = a.getOnBackPressedDispatcher();
        ShadowWebView sw = shadowOf(a.getBridge().getWebView());
        jest.onBackStarted(new BackEvent(0, 500, 0, BackEvent.EDGE_LEFT));
        // The gesture start records the activity's first callback.
        assertSame(d.callbacks.get(0), d.inProgressCallback);
        jest.onBackCancelled();    // ləğv: heç nə dəyişmir
        assertNull(d.inProgressCallback);
        // Cancelling clears the record and evaluates no JavaScript.
        assertNull(sw.getLastEvaluatedJavascript());
        jest.onBackStarted(new BackEvent(0, 500, 0, BackEvent.EDGE_LEFT));
        jest.onBackProgressed(new BackEvent(200, 500, 0.5f, BackEvent.EDGE_LEFT));
        assertSame(d.callbacks.get(0), d.inProgressCallback);
        // Release goes through takeCallback, which clears the record and runs the callback, whose
        // handling evaluates the kxGeri script.
        jest.onBackInvoked();      // buraxma: geri emalı
        assertNull(d.inProgressCallback);
        assertTrue(sw.getLastEvaluatedJavascript().contains("kxGeri"));
    }
}
