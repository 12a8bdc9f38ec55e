package com.example.skndashcam;

/** Application resource ID constants. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502d9;
        public static int purple_500 = 0x7f0502da;
        public static int purple_700 = 0x7f0502db;
        public static int teal_200 = 0x7f0502e8;
        public static int teal_700 = 0x7f0502e9;
        public static int white = 0x7f0502ec;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    /** Mipmap icon resources. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    /** String resources. */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        public static int Theme_BadDriverdashcam = 0x7f100218;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120003;
    }
}
