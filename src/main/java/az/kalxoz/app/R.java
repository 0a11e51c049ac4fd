package az.kalxoz.app;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background;

        public static int kx_yasil;

        private color() {
        }

        static {
            ic_launcher_background = 0x7f050043;
            kx_yasil = 0x7f050044;
        }
    }

    public static final class drawable {

        public static int ic_launcher_background;

        public static int ic_launcher_foreground;

        public static int ic_stat_kalxoz;

        public static int kx_acilis;

        public static int splash;

        private drawable() {
        }

        static {
            ic_launcher_background = 0x7f070075;
            ic_launcher_foreground = 0x7f070076;
            ic_stat_kalxoz = 0x7f070077;
            kx_acilis = 0x7f07007a;
            splash = 0x7f070088;
        }
    }

    public static final class layout {

        public static int activity_main;

        private layout() {
        }

        static {
            activity_main = 0x7f0b001c;
        }
    }

    public static final class mipmap {

        public static int ic_launcher;

        public static int ic_launcher_background;

        public static int ic_launcher_foreground;

        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 0x7f0c0000;
            ic_launcher_background = 0x7f0c0001;
            ic_launcher_foreground = 0x7f0c0002;
            ic_launcher_round = 0x7f0c0003;
        }
    }

    public static final class raw {

        public static int keep;

        public static int kx_bildiris;

        public static int kx_mesaj;

        public static int kx_zeng;

        private raw() {
        }

        static {
            keep = 0x7f0d0001;
            kx_bildiris = 0x7f0d0002;
            kx_mesaj = 0x7f0d0003;
            kx_zeng = 0x7f0d0004;
        }
    }

    public static final class string {

        public static int app_name;

        public static int custom_url_scheme;

        public static int gcm_defaultSenderId;

        public static int google_api_key;

        public static int google_app_id;

        public static int google_crash_reporting_api_key;

        public static int google_storage_bucket;

        public static int package_name;

        public static int project_id;

        public static int title_activity_main;

        private string() {
        }

        static {
            app_name = 0x7f0e001c;
            custom_url_scheme = 0x7f0e0036;
            gcm_defaultSenderId = 0x7f0e0038;
            google_api_key = 0x7f0e0039;
            google_app_id = 0x7f0e003a;
            google_crash_reporting_api_key = 0x7f0e003b;
            google_storage_bucket = 0x7f0e003c;
            package_name = 0x7f0e003e;
            project_id = 0x7f0e003f;
            title_activity_main = 0x7f0e0042;
        }
    }

    public static final class style {

        public static int AppTheme;

        public static int AppTheme_NoActionBar;

        public static int AppTheme_NoActionBarLaunch;

        private style() {
        }

        static {
            AppTheme = 0x7f0f0005;
            AppTheme_NoActionBar = 0x7f0f0006;
            AppTheme_NoActionBarLaunch = 0x7f0f0007;
        }
    }

    public static final class xml {

        public static int config;

        public static int file_paths;

        private xml() {
        }

        static {
            config = 0x7f110000;
            file_paths = 0x7f110001;
        }
    }
}
