package com.calteto.radioarenteiro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_live_badge = 2131230841;
        public static int bg_main_gradient = 2131230842;
        public static int bg_play_button = 2131230843;
        public static int dot_red = 2131230857;
        public static int ic_facebook = 2131230946;
        public static int ic_history = 2131230947;
        public static int ic_launcher_background = 2131230949;
        public static int ic_pause_white = 2131230957;
        public static int ic_play_arrow_white = 2131230958;
        public static int ic_privacy = 2131230959;
        public static int ic_share_modern = 2131230961;
        public static int ic_tiktok = 2131230962;
        public static int ic_timer = 2131230963;
        public static int ic_web = 2131230964;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131100414;
        public static int purple_500 = 2131100415;
        public static int purple_700 = 2131100416;
        public static int teal_200 = 2131100429;
        public static int teal_700 = 2131100430;
        public static int white = 2131100433;

        private color() {
        }
    }

    public static final class id {
        public static int album_art = 2131361861;
        public static int artist_name = 2131361869;
        public static int background_blur = 2131361876;
        public static int btn_back = 2131361884;
        public static int btn_facebook = 2131361885;
        public static int btn_history = 2131361886;
        public static int btn_privacy = 2131361887;
        public static int btn_share = 2131361888;
        public static int btn_tiktok = 2131361889;
        public static int btn_timer = 2131361890;
        public static int btn_web = 2131361891;
        public static int card_artwork = 2131361895;
        public static int dj_name = 2131361944;
        public static int header_bg = 2131362043;
        public static int history_artist = 2131362047;
        public static int history_header_title = 2131362048;
        public static int history_index = 2131362049;
        public static int history_title = 2131362050;
        public static int live_dot = 2131362079;
        public static int play_pause_button = 2131362186;
        public static int progress_history = 2131362192;
        public static int recycler_history = 2131362197;
        public static int social_bar = 2131362240;
        public static int song_title = 2131362241;
        public static int vumeter_container = 2131362326;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_history = 2131558428;
        public static int activity_main = 2131558429;
        public static int item_history = 2131558458;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_RadioArenteiro = 2131886742;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2132017152;
        public static int backup_rules = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
