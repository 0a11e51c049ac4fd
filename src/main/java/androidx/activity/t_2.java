package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class t_2 {
    private t_2() {
    }

    /** API 33: EXTRA_INTENT read with its class. */
    public static Intent j(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** API 34: the session asks to own the app's updates. */
    public static void k(PackageInstaller.SessionParams params) {
        params.setRequestUpdateOwnership(true);
    }
}
