package chat.scrt.android;

/** Resource identifiers for the app. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int error_panel = 0x7f050030;
        public static int web_view = 0x7f050059;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int browser_restore_failed = 0x7f090002;
        public static int browser_restore_retry_message = 0x7f090003;
        public static int connection_error = 0x7f09000b;
        public static int image_open_failed = 0x7f090010;
        public static int image_timed_out = 0x7f090011;
        public static int image_too_large = 0x7f090012;
        public static int image_too_many_pixels = 0x7f090013;
        public static int image_unsupported = 0x7f090014;
        public static int import_failed = 0x7f090015;
        public static int import_summary = 0x7f090016;
        public static int no_browser = 0x7f090017;
        public static int not_now = 0x7f090018;
        public static int restore_action = 0x7f090019;
        public static int restore_balance = 0x7f09001a;
        public static int restoring_access = 0x7f09001b;
        public static int retry = 0x7f09001c;
        public static int switch_action = 0x7f09001e;
        public static int switch_balance = 0x7f09001f;
        public static int switch_balance_message = 0x7f090020;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0002;
        public static int selected_image_paths = 0x7f0c0003;
    }
}
