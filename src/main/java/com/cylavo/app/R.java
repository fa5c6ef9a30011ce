package com.cylavo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int dj_marcos_launcher_foreground = 0x7f040001;
        public static int dj_marcos_launcher_logo_v2_compressed = 0x7f040002;
        public static int dj_marcos_logo = 0x7f040003;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int radio_listener_neon = 0x7f040018;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_CylaVo = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int update_file_paths = 0x7f0c0000;
    }
}
