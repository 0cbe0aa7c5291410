package com.pelbetor.ovlink;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {
        }

        public static int surface = 2131231110;
        public static int osd = 2131231022;
        public static int stats = 2131231105;
        public static int settingsBtn = 2131231076;
    }

    public static final class xml {
        private xml() {
        }

        public static int device_filter = 2131886080;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165328;
        public static int settings_btn_bg = 2131165410;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034207;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_OVLink = 2131755636;
    }
}
