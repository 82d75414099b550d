package com.example;

/**
 * Class containing all resources of the application.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f040021;
        public static int purple_200 = 0x7f040057;
        public static int purple_500 = 0x7f040058;
        public static int purple_700 = 0x7f040059;
        public static int teal_200 = 0x7f040066;
        public static int teal_700 = 0x7f040067;
        public static int white = 0x7f04006c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070078;
        public static int ic_launcher_foreground = 0x7f070079;
        public static int ic_logo_full = 0x7f07007a;
        public static int ic_whatsapp = 0x7f07007b;
        public static int ic_whatsapp_white = 0x7f07007c;
        public static int ic_widget_app_logo = 0x7f07007d;
        public static int ic_widget_refresh = 0x7f07007e;
        public static int widget_background = 0x7f07008f;
        public static int widget_item_bg = 0x7f070090;
        public static int widget_refresh_btn_bg = 0x7f070091;
        public static int widget_tag_bg = 0x7f070092;
        public static int widget_tomorrow_tag_bg = 0x7f070093;
    }

    public static final class id {
        private id() {}
        public static int widget_btn_refresh = 0x7f0800c6;
        public static int widget_header_info = 0x7f0800c7;
        public static int widget_rate_eur = 0x7f0800c8;
        public static int widget_rate_eur_today_sub = 0x7f0800c9;
        public static int widget_rate_eur_tomorrow = 0x7f0800ca;
        public static int widget_rate_eur_tomorrow_main = 0x7f0800cb;
        public static int widget_rate_usd = 0x7f0800cc;
        public static int widget_rate_usd_today_sub = 0x7f0800cd;
        public static int widget_rate_usd_tomorrow = 0x7f0800ce;
        public static int widget_rate_usd_tomorrow_main = 0x7f0800cf;
        public static int widget_rate_usdt = 0x7f0800d0;
        public static int widget_root = 0x7f0800d1;
        public static int widget_status_badge = 0x7f0800d2;
        public static int widget_updated_time = 0x7f0800d3;
        public static int widget_usd_tomorrow_badge = 0x7f0800d4;
    }

    public static final class layout {
        private layout() {}
        public static int widget_all_rates = 0x7f0b0029;
        public static int widget_bcv_compact = 0x7f0b002a;
        public static int widget_tomorrow_rates = 0x7f0b002b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int widget_all_rates_info = 0x7f110003;
        public static int widget_bcv_compact_info = 0x7f110004;
        public static int widget_tomorrow_rates_info = 0x7f110005;
    }
}
