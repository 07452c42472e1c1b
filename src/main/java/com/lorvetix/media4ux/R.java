package com.lorvetix.media4ux;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f050051;
        public static int tv_banner = 0x7f05005e;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f0e0000;
    }
}
