package app.evsavan;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_back_arrow = 0x7f040000;
        public static int ic_fg         = 0x7f040008;
        public static int ic_bell       = 0x7f040001;
        public static int ic_settings   = 0x7f040009;
        private drawable() {}
    }

    public static final class color {
        public static int ic_bg = 0x7f020004;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int terms    = 0x7f090092;
        public static int about    = 0x7f090000;
        public static int help     = 0x7f09002d;
        public static int settings = 0x7f09006d;
        public static int help_title = 0x7f09002f;
        public static int about_tagline = 0x7f090001;
        public static int contact_email = 0x7f090020;
        public static int back = 0x7f090006;
        public static int forward = 0x7f090028;
        public static int reload = 0x7f09004c;
        public static int new_tab = 0x7f090032;
        public static int new_blank_tab = 0x7f090031;
        public static int open_row = 0x7f09003a;
        public static int open_this = 0x7f09003b;
        public static int new_tab_btn = 0x7f090033;
        public static int search_for = 0x7f09005b;
        public static int search_google = 0x7f09005c;
        public static int search_bing = 0x7f090059;
        public static int search_ddg = 0x7f09005a;
        public static int sc_address = 0x7f09004f;
        public static int sc_keyword = 0x7f090053;
        public static int sc_add = 0x7f09004e;
        public static int sc_examples = 0x7f090052;
        public static int sc_bad = 0x7f090050;
        public static int sc_edit = 0x7f090051;
        public static int set_browse = 0x7f09005d;
        public static int set_sync = 0x7f090069;
        public static int set_shortcuts = 0x7f090067;
        public static int set_search = 0x7f090066;
        public static int set_desktop = 0x7f090060;
        public static int set_desktop_note = 0x7f090061;
        public static int desktop_on = 0x7f090025;
        public static int desktop_off = 0x7f090024;
        public static int set_close_panels = 0x7f09005e;
        public static int set_close_panels_note = 0x7f09005f;
        public static int set_freeze = 0x7f090062;
        public static int set_freeze_note = 0x7f090063;
        public static int freeze_on = 0x7f09002c;
        public static int freeze_off = 0x7f09002b;
        public static int freeze_is_on = 0x7f09002a;
        public static int freeze_is_off = 0x7f090029;
        public static int set_profiles = 0x7f090064;
        public static int set_profiles_note = 0x7f090065;
        public static int profiles_share_warn = 0x7f09004b;
        public static int profile_current = 0x7f090041;
        public static int profile_pc = 0x7f090045;
        public static int profile_last = 0x7f090043;
        public static int profile_delete_q = 0x7f090042;
        public static int profile_new = 0x7f090044;
        public static int profile_pick = 0x7f090049;
        public static int profile_use = 0x7f09004a;
        public static int profile_phone = 0x7f090048;
        public static int profile_pc_note = 0x7f090047;
        public static int profile_pc_info = 0x7f090046;
        public static int name_hint = 0x7f090030;
        public static int ok = 0x7f090036;
        public static int cancel = 0x7f090018;
        public static int area_bar = 0x7f090004;
        public static int area_menu = 0x7f090005;
        public static int open_other_app = 0x7f090039;
        public static int pdf_open_other = 0x7f09003f;
        public static int pdf_no_viewer = 0x7f09003d;
        public static int no_app = 0x7f090034;
        public static int pdf_open_failed = 0x7f09003e;
        public static int close_others = 0x7f09001f;
        public static int tab_close = 0x7f09008d;
        public static int tab_duplicate = 0x7f09008e;
        public static int tab_pin = 0x7f09008f;
        public static int tab_unpin = 0x7f090090;
        public static int close = 0x7f09001e;
        public static int sync_forget = 0x7f090082;
        public static int off = 0x7f090035;
        public static int on = 0x7f090037;
        public static int bm_add_this = 0x7f090007;
        public static int bm_delete_folder = 0x7f090008;
        public static int bm_empty = 0x7f090009;
        public static int bm_filter = 0x7f09000a;
        public static int bm_have = 0x7f09000b;
        public static int bm_new_folder = 0x7f09000c;
        public static int bm_new_folder_in = 0x7f09000d;
        public static int bm_nothing = 0x7f09000e;
        public static int bm_saved = 0x7f09000f;
        public static int bm_title = 0x7f090010;
        public static int clear_cookies = 0x7f090019;
        public static int clear_cookies_q = 0x7f09001a;
        public static int clear_history = 0x7f09001b;
        public static int clear_history_q = 0x7f09001c;
        public static int cleared = 0x7f09001d;
        public static int copied = 0x7f090021;
        public static int copy_link = 0x7f090022;
        public static int delete = 0x7f090023;
        public static int download_failed = 0x7f090026;
        public static int downloading = 0x7f090027;
        public static int help_text = 0x7f09002e;
        public static int open_new = 0x7f090038;
        public static int paste_clip = 0x7f09003c;
        public static int pick_folder = 0x7f090040;
        public static int rename = 0x7f09004d;
        public static int screen_auto = 0x7f090054;
        public static int screen_note = 0x7f090055;
        public static int screen_phone = 0x7f090056;
        public static int screen_tablet = 0x7f090057;
        public static int screen_title = 0x7f090058;
        public static int set_shortcuts_note = 0x7f090068;
        public static int set_sync_note = 0x7f09006a;
        public static int set_update_note = 0x7f09006b;
        public static int set_update_title = 0x7f09006c;
        public static int share_link = 0x7f09006e;
        public static int start_hint = 0x7f09006f;
        public static int start_more = 0x7f090070;
        public static int start_sync_button = 0x7f090071;
        public static int start_sync_text = 0x7f090072;
        public static int start_sync_title = 0x7f090073;
        public static int sync_address = 0x7f090075;
        public static int sync_auto = 0x7f090076;
        public static int sync_code_bad = 0x7f090077;
        public static int sync_code_hint = 0x7f090078;
        public static int sync_code_other_app = 0x7f090079;
        public static int sync_code_title = 0x7f09007a;
        public static int sync_enter_manual = 0x7f09007b;
        public static int sync_err_answer = 0x7f09007c;
        public static int sync_err_big = 0x7f09007d;
        public static int sync_err_http = 0x7f09007e;
        public static int sync_err_key = 0x7f09007f;
        public static int sync_err_many = 0x7f090080;
        public static int sync_err_net = 0x7f090081;
        public static int sync_forget_q = 0x7f090083;
        public static int sync_key = 0x7f090084;
        public static int sync_last = 0x7f090085;
        public static int sync_not_set = 0x7f090086;
        public static int sync_now = 0x7f090087;
        public static int sync_ok = 0x7f090088;
        public static int sync_paste_code = 0x7f090089;
        public static int sync_status_off = 0x7f09008a;
        public static int sync_status_on = 0x7f09008b;
        public static int sync_syncing = 0x7f09008c;
        public static int tabs_title = 0x7f090091;
        public static int this_tab = 0x7f090093;
        private string() {}
    }
}
