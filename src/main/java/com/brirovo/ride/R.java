package com.brirovo.ride;

public final class R {
    public static final class drawable {
        // aapt keeps type 0x01 for attr, so res/values/public.xml pins drawable to type 0x05.
        public static final int ic_stat = 0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_store = 0x7f020001;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
