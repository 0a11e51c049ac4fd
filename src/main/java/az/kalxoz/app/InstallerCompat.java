package az.kalxoz.app;

import android.content.pm.PackageInstaller;

final class InstallerCompat {

    private InstallerCompat() { }

    /** API 31+: sistem icazə verərsə, yeniləmə istifadəçinin təsdiqi olmadan qurulur. */
    static void applyApi31(PackageInstaller.SessionParams p) {
        p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
