package com.jalvaren.help911;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131231123;

        private drawable() {
        }
    }

    public static final class bool {
        public static int mobilecam_report_enabled = 2131034124;

        private bool() {
        }
    }

    public static final class integer {
        public static int max_contacts = 2131361798;

        private integer() {
        }
    }

    public static final class string {
        public static int app_code = 2131755095;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755178;
        public static int config_class = 2131755197;
        public static int default_web_client_id = 2131755220;
        public static int firebase_database_url = 2131755315;
        public static int gcm_defaultSenderId = 2131755322;
        public static int geocoder_api_key = 2131755326;
        public static int google_api_key = 2131755333;
        public static int google_app_id = 2131755334;
        public static int google_crash_reporting_api_key = 2131755335;
        public static int google_storage_bucket = 2131755337;
        public static int id_admob = 2131755361;
        public static int map_api_key = 2131755387;
        public static int our_app_name = 2131755449;
        public static int project_id = 2131755500;

        private string() {
        }
    }
}
