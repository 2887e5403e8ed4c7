package com.soltevo.music_core;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        
        public static final int AppBaseTheme = 0x7f0e0007;
        public static final int AppTheme = 0x7f0e0008;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0d001f;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher = 0x7f080076;
    }
}
