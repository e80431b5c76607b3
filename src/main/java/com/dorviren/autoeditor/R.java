package com.dorviren.autoeditor;

public final class R {
    private R() { }

    public static final class color {
        public static int icon_bg = 0x7f010000;
        private color() { }
    }

    public static final class drawable {
        public static int ic_scissors = 0x7f020000;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() { }
    }

    public static final class style {
        public static int Theme_DorviRen = 0x7f060000;
        private style() { }
    }
}
