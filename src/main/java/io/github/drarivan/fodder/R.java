package io.github.drarivan.fodder;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int btn_export_save = 0x7f0d001d;
        public static int btn_import_save_dir = 0x7f0d001e;
        public static int btn_import_save_zip = 0x7f0d001f;
        public static int btn_launch_game = 0x7f0d0020;
        public static int btn_pick_dir = 0x7f0d0021;
        public static int btn_pick_zip = 0x7f0d0022;
        public static int export_failed = 0x7f0d002a;
        public static int export_success = 0x7f0d002b;
        public static int import_failed = 0x7f0d002c;
        public static int import_help = 0x7f0d002d;
        public static int import_success = 0x7f0d002e;
        public static int menu_back = 0x7f0d002f;
        public static int menu_resources = 0x7f0d0030;
        public static int menu_saves = 0x7f0d0031;
        public static int no_save_data = 0x7f0d0032;
        public static int preparing_resources = 0x7f0d0033;
        public static int resource_setup_failed = 0x7f0d0034;
        public static int section_import_resources = 0x7f0d0036;
        public static int section_save_data = 0x7f0d0037;
        public static int shortcut_manage_data = 0x7f0d0038;
        public static int shortcut_manage_data_long = 0x7f0d0039;
        public static int shortcut_target_package = 0x7f0d003a;
        public static int status_missing = 0x7f0d003c;
        public static int status_ready = 0x7f0d003d;
        public static int status_working = 0x7f0d003e;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int shortcuts = 0x7f100001;
        private xml() {}
    }
}
