package de.synovex.sachkundelernapp;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7F010000;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F020000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F030000;
        public static int ic_launcher_foreground = 0x7F030001;
        public static int ic_launcher_monochrome = 0x7F030002;
        public static int ic_launcher_round = 0x7F030003;
        private mipmap() {}
    }
}
