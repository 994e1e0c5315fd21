package uz.nabijon.nabijon_kassa;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131099724;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230842;
        public static int launch_background = 2131230850;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bildirishnoma = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131689551;
        public static int google_api_key = 2131689555;
        public static int google_app_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689557;
        public static int google_storage_bucket = 2131689558;
        public static int project_id = 2131689559;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;

        private style() {
        }
    }

    private R() {
    }
}
