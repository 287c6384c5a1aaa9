package com.valrazo.keyboard;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name    = 0x7f040000;
        public static int ime_name    = 0x7f040001;
        private string() {}
    }
    public static final class xml {
        public static int method      = 0x7f060000;
        private xml() {}
    }
    public static final class style {
        public static int AppTheme           = 0x7f050000;
        public static int TransparentTheme   = 0x7f050001;
        private style() {}
    }
    public static final class drawable {
        public static int ic_launcher_fg = 0x7f020000;
        private drawable() {}
    }
    public static final class color {
        public static int icon_bg = 0x7f010000;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher        = 0x7f030000;
        public static int ic_launcher_round  = 0x7f030001;
        private mipmap() {}
    }
}
