package ir.fenvilio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int widget_name = 0x7f0a0005;
        public static int widget_desc = 0x7f0a0004;
        public static int configure_title = 0x7f0a0002;
    }

    public static final class layout {
        private layout() {}
        public static int widget_root = 0x7f080007;
    }

    public static final class id {
        private id() {}
        public static int widget_image = 0x7f060049;
        public static int widget_root = 0x7f06004a;
    }

    public static final class xml {
        private xml() {}
        public static int price_widget_info = 0x7f0d0000;
    }
}
