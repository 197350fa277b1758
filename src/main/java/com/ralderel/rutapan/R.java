package com.ralderel.rutapan;

/**
 * Identificadores de recursos de la app.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int tracking_channel = 2131689657;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        // Tema visual propio de la app (Theme.RutaPan).
        public static int Theme_RutaPan = 2131755636;

        private style() {
        }
    }

    public static final class color {
        public static int brand = 2131034145;
        public static int brand_dark = 2131034146;
        public static int white = 2131034902;
        public static int line = 2131034220;
        public static int surface_bg = 2131034891;
        public static int text_primary = 2131034898;
        public static int text_secondary = 2131034899;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_nav_home = 2131165357;
        public static int ic_nav_route = 2131165358;
        public static int ic_nav_clients = 2131165356;
        public static int ic_nav_sales = 2131165359;
        public static int ic_nav_stock = 2131165360;

        private drawable() {
        }
    }
}
