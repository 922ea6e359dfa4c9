package cn.zy9.notice;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notify = 0x7f070097;
    }

    public static final class id {
        private id() {
        }

        public static int rootLayout = 0x7f08014a;

        public static int webView = 0x7f0801c1;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Notice = 0x7f0f0274;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f110000;
    }
}
