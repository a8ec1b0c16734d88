package sh.wickedly.wakever;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_accent = 0x7f060059;

        public static int launcher_background = 0x7f06005a;

        public static int window_background = 0x7f060093;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0800cf;

        public static int ic_stat_alarm = 0x7f080159;

        public static int widget_background = 0x7f0801ba;

        private drawable() {
        }
    }

    public static final class font {
        public static int dm_sans = 0x7f090000;

        public static int space_grotesk = 0x7f090001;

        private font() {
        }
    }

    public static final class id {
        public static int widget_detail = 0x7f0a014a;

        public static int widget_root = 0x7f0a014b;

        public static int widget_time = 0x7f0a014c;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_next_alarm = 0x7f0d0049;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alarm_fallback = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int action_awake = 0x7f10001b;

        public static int action_dismiss = 0x7f10001c;

        public static int action_skip_this_time = 0x7f10001d;

        public static int action_snooze = 0x7f10001e;

        public static int add = 0x7f10001f;

        public static int add_feed_text = 0x7f100020;

        public static int add_feed_title = 0x7f100021;

        public static int adjusted = 0x7f100022;

        public static int adjusted_count = 0x7f100023;

        public static int after_label = 0x7f100024;

        public static int after_minutes = 0x7f100025;

        public static int alarm_at = 0x7f100026;

        public static int alarm_default_label = 0x7f100027;

        public static int alarm_deleted = 0x7f100028;

        public static int alarm_ringing = 0x7f100029;

        public static int alarm_screen = 0x7f10002a;

        public static int alarm_screen_dawn = 0x7f10002b;

        public static int alarm_screen_hint = 0x7f10002c;

        public static int alarm_screen_night = 0x7f10002d;

        public static int alarm_screen_overview = 0x7f10002e;

        public static int alarm_screen_style = 0x7f10002f;

        public static int alarm_screen_task = 0x7f100030;

        public static int alarm_volume = 0x7f100031;

        public static int alarm_volume_auto = 0x7f100032;

        public static int alarm_volume_hint = 0x7f100033;

        public static int alarm_volume_reset = 0x7f100034;

        public static int all_work_shifts_hint = 0x7f100035;

        public static int allow = 0x7f100036;

        public static int also_on = 0x7f100037;

        public static int also_on_count = 0x7f100038;

        public static int also_on_hint = 0x7f100039;

        public static int app = 0x7f10003b;

        public static int app_name = 0x7f10003c;

        public static int at_shift = 0x7f10003d;

        public static int auto_stop = 0x7f10003e;

        public static int awake_stop_remaining = 0x7f100040;

        public static int back = 0x7f100041;

        public static int backup = 0x7f100042;

        public static int backup_cloud_note = 0x7f100043;

        public static int backup_done = 0x7f100044;

        public static int backup_export = 0x7f100045;

        public static int backup_failed = 0x7f100046;

        public static int backup_hint = 0x7f100047;

        public static int backup_import = 0x7f100048;

        public static int backup_import_confirm = 0x7f100049;

        public static int backup_restored = 0x7f10004a;

        public static int bedtime_hint = 0x7f10004b;

        public static int bedtime_setting = 0x7f10004c;

        public static int bedtime_speaker_missing = 0x7f10004d;

        public static int bedtime_text = 0x7f10004e;

        public static int bedtime_title = 0x7f10004f;

        public static int before_shift_start = 0x7f100050;

        public static int calendar_add_link = 0x7f100051;

        public static int calendar_add_rule = 0x7f100052;

        public static int calendar_all_hint = 0x7f100053;

        public static int calendar_before_first = 0x7f100054;

        public static int calendar_device_none = 0x7f100055;

        public static int calendar_earliest = 0x7f100056;

        public static int calendar_link = 0x7f100057;

        public static int calendar_link_hint = 0x7f100058;

        public static int calendar_none_linked = 0x7f100059;

        public static int calendar_not_synced = 0x7f10005a;

        public static int calendar_permission_hint = 0x7f10005b;

        public static int calendar_preview = 0x7f10005c;

        public static int calendar_rules = 0x7f10005d;

        public static int calendar_rules_hint = 0x7f10005e;

        public static int calendar_sync_error = 0x7f10005f;

        public static int calendar_synced = 0x7f100060;

        public static int calendar_title_contains = 0x7f100061;

        public static int calendar_title_filter = 0x7f100062;

        public static int calendar_title_filter_hint = 0x7f100063;

        public static int calendar_which = 0x7f100064;

        public static int calendars = 0x7f100065;

        public static int calendars_device = 0x7f100066;

        public static int calendars_explain = 0x7f100067;

        public static int calendars_links = 0x7f100068;

        public static int cancel = 0x7f100070;

        public static int categories = 0x7f10009e;

        public static int categories_explain = 0x7f10009f;

        public static int category = 0x7f1000a0;

        public static int category_none = 0x7f1000a1;

        public static int challenge_hint = 0x7f1000a2;

        public static int challenge_math_title = 0x7f1000a3;

        public static int challenge_none = 0x7f1000a4;

        public static int challenge_phrase_short = 0x7f1000a5;

        public static int challenge_phrase_title = 0x7f1000a6;

        public static int challenge_setting = 0x7f1000a7;

        public static int challenge_shake_short = 0x7f1000a8;

        public static int challenge_shake_title = 0x7f1000a9;

        public static int challenge_short = 0x7f1000aa;

        public static int challenge_title = 0x7f1000ab;

        public static int challenge_wrong = 0x7f1000ac;

        public static int channel_alarm = 0x7f1000ad;

        public static int channel_missed = 0x7f1000ae;

        public static int channel_system = 0x7f1000af;

        public static int channel_upcoming = 0x7f1000b0;

        public static int channel_watch = 0x7f1000b1;

        public static int check_battery_text = 0x7f1000b2;

        public static int check_battery_title = 0x7f1000b3;

        public static int check_bluetooth_text = 0x7f1000b4;

        public static int check_bluetooth_title = 0x7f1000b5;

        public static int check_exact_text = 0x7f1000b6;

        public static int check_exact_title = 0x7f1000b7;

        public static int check_full_screen_text = 0x7f1000b8;

        public static int check_full_screen_title = 0x7f1000b9;

        public static int check_notifications_text = 0x7f1000ba;

        public static int check_notifications_title = 0x7f1000bb;

        public static int clear = 0x7f1000bc;

        public static int clear_day = 0x7f1000bd;

        public static int cloud_changed = 0x7f1000c0;

        public static int cloud_conflicts_hint = 0x7f1000c1;

        public static int cloud_conflicts_title = 0x7f1000c2;

        public static int cloud_deleted = 0x7f1000c3;

        public static int cloud_error = 0x7f1000c4;

        public static int cloud_keep_server = 0x7f1000c5;

        public static int cloud_keep_this_device = 0x7f1000c6;

        public static int cloud_keys_hint = 0x7f1000c7;

        public static int cloud_keys_locked = 0x7f1000c8;

        public static int cloud_keys_not_set = 0x7f1000c9;

        public static int cloud_keys_retry = 0x7f1000ca;

        public static int cloud_keys_title = 0x7f1000cb;

        public static int cloud_keys_unknown = 0x7f1000cc;

        public static int cloud_keys_unlocked = 0x7f1000cd;

        public static int cloud_last_report = 0x7f1000ce;

        public static int cloud_last_sync = 0x7f1000cf;

        public static int cloud_needs_login = 0x7f1000d0;

        public static int cloud_never = 0x7f1000d1;

        public static int cloud_passphrase_confirm_label = 0x7f1000d2;

        public static int cloud_passphrase_enter = 0x7f1000d3;

        public static int cloud_passphrase_exists = 0x7f1000d4;

        public static int cloud_passphrase_forgot = 0x7f1000d5;

        public static int cloud_passphrase_label = 0x7f1000d6;

        public static int cloud_passphrase_lock = 0x7f1000d7;

        public static int cloud_passphrase_min = 0x7f1000d8;

        public static int cloud_passphrase_mismatch = 0x7f1000d9;

        public static int cloud_passphrase_reset = 0x7f1000da;

        public static int cloud_passphrase_reset_warn = 0x7f1000db;

        public static int cloud_passphrase_set = 0x7f1000dc;

        public static int cloud_passphrase_wrong = 0x7f1000dd;

        public static int cloud_server = 0x7f1000de;

        public static int cloud_sign_in = 0x7f1000df;

        public static int cloud_sign_in_again = 0x7f1000e0;

        public static int cloud_sign_in_failed = 0x7f1000e1;

        public static int cloud_sign_out = 0x7f1000e2;

        public static int cloud_signed_in = 0x7f1000e3;

        public static int cloud_signed_in_as = 0x7f1000e4;

        public static int cloud_sync = 0x7f1000e5;

        public static int cloud_sync_hint = 0x7f1000e6;

        public static int cloud_sync_now = 0x7f1000e7;

        public static int cloud_sync_summary_off = 0x7f1000e8;

        public static int cloud_syncing = 0x7f1000e9;

        public static int cloud_this_device = 0x7f1000ea;

        public static int cloud_type_alarm = 0x7f1000eb;

        public static int cloud_type_category = 0x7f1000ec;

        public static int cloud_type_feed = 0x7f1000ed;

        public static int cloud_type_group = 0x7f1000ee;

        public static int cloud_type_integration = 0x7f1000ef;

        public static int cloud_type_schedule = 0x7f1000f0;

        public static int cloud_type_settings = 0x7f1000f1;

        public static int cloud_type_shiftType = 0x7f1000f2;

        public static int cloud_unavailable = 0x7f1000f3;

        public static int cloud_what_syncs = 0x7f1000f4;

        public static int countdown_days = 0x7f100108;

        public static int countdown_hours = 0x7f100109;

        public static int countdown_minutes = 0x7f10010a;

        public static int crosses_midnight = 0x7f10010b;

        public static int crosses_midnight_hint = 0x7f10010c;

        public static int custom_profile = 0x7f10010d;

        public static int custom_profile_short = 0x7f10010e;

        public static int cycle_day = 0x7f10010f;

        public static int cycle_explain = 0x7f100110;

        public static int cycle_length = 0x7f100111;

        public static int cycle_no_statement = 0x7f100112;

        public static int cycle_start = 0x7f100113;

        public static int day_adjusted_reset = 0x7f100114;

        public static int day_profiles = 0x7f100115;

        public static int day_profiles_explain = 0x7f100116;

        public static int default_group_private = 0x7f100118;

        public static int default_group_work = 0x7f100119;

        public static int default_schedule_name = 0x7f10011b;

        public static int default_shift_early = 0x7f10011c;

        public static int default_shift_late = 0x7f10011d;

        public static int default_shift_night = 0x7f10011e;

        public static int default_shift_off = 0x7f10011f;

        public static int delete = 0x7f100120;

        public static int dirigera_address = 0x7f100121;

        public static int dirigera_connecting = 0x7f100122;

        public static int dirigera_hint = 0x7f100123;

        public static int dirigera_linked = 0x7f100124;

        public static int dirigera_pair = 0x7f100125;

        public static int dirigera_press = 0x7f100126;

        public static int done = 0x7f100127;

        public static int duplicate = 0x7f100129;

        public static int edit_alarm = 0x7f10012a;

        public static int edit_shift_type = 0x7f10012b;

        public static int end = 0x7f10012c;

        public static int every_day = 0x7f10012d;

        public static int fallback_order = 0x7f100131;

        public static int fallback_order_hint = 0x7f100132;

        public static int filter_all = 0x7f100133;

        public static int first_upcoming = 0x7f100134;

        public static int five_minutes_less = 0x7f100135;

        public static int five_minutes_more = 0x7f100136;

        public static int fix = 0x7f100137;

        public static int fixed_time_on_shift_day = 0x7f100138;

        public static int google_home_link = 0x7f100139;

        public static int google_home_needs_sdk = 0x7f10013a;

        public static int group = 0x7f10013b;

        public static int group_and_category = 0x7f10013c;

        public static int group_none = 0x7f10013d;

        public static int group_off = 0x7f10013e;

        public static int group_off_until = 0x7f10013f;

        public static int group_pause = 0x7f100140;

        public static int group_pause_until = 0x7f100141;

        public static int group_resume = 0x7f100142;

        public static int group_turn_off = 0x7f100143;

        public static int group_turn_on = 0x7f100144;

        public static int groups = 0x7f100145;

        public static int groups_explain = 0x7f100146;

        public static int has_times = 0x7f100147;

        public static int hold_to_snooze = 0x7f100148;

        public static int holiday_region = 0x7f100149;

        public static int holidays_are_off = 0x7f10014a;

        public static int holidays_are_off_hint = 0x7f10014b;

        public static int how_much_earlier = 0x7f10014c;

        public static int integrations = 0x7f100150;

        public static int keep_alive_text = 0x7f100151;

        public static int keep_alive_title = 0x7f100152;

        public static int kind_calendar = 0x7f100153;

        public static int kind_fixed = 0x7f100154;

        public static int kind_group = 0x7f100155;

        public static int kind_light = 0x7f100156;

        public static int kind_once = 0x7f100157;

        public static int kind_plug = 0x7f100158;

        public static int kind_shift = 0x7f100159;

        public static int last_crash = 0x7f10015a;

        public static int less = 0x7f10015b;

        public static int light_brightness = 0x7f10015c;

        public static int light_lead = 0x7f10015d;

        public static int light_off = 0x7f10015e;

        public static int light_summary = 0x7f10015f;

        public static int light_sunrise = 0x7f100160;

        public static int light_sunrise_hint = 0x7f100161;

        public static int light_warm = 0x7f100162;

        public static int lights = 0x7f100163;

        public static int lights_explain = 0x7f100164;

        public static int lights_found = 0x7f100165;

        public static int lights_none = 0x7f100166;

        public static int linked = 0x7f100167;

        public static int make_primary = 0x7f1001aa;

        public static int manage_shift_types = 0x7f1001ab;

        public static int max_snoozes = 0x7f1001ac;

        public static int min_volume = 0x7f1001ae;

        public static int min_volume_hint = 0x7f1001af;

        public static int min_volume_off = 0x7f1001b0;

        public static int minutes = 0x7f1001b1;

        public static int missed_title = 0x7f1001b2;

        public static int more = 0x7f1001b3;

        public static int name = 0x7f1001da;

        public static int nap = 0x7f1001db;

        public static int nap_hint = 0x7f1001dc;

        public static int nap_title = 0x7f1001dd;

        public static int new_alarm = 0x7f1001df;

        public static int new_schedule = 0x7f1001e0;

        public static int new_shift_type = 0x7f1001e1;

        public static int next = 0x7f1001e2;

        public static int next_alarm = 0x7f1001e3;

        public static int next_alarm_none = 0x7f1001e4;

        public static int next_at = 0x7f1001e5;

        public static int next_time_on = 0x7f1001e6;

        public static int next_upper = 0x7f1001e7;

        public static int no_alarm_short = 0x7f1001e8;

        public static int no_alarms = 0x7f1001e9;

        public static int no_alarms_hint = 0x7f1001ea;

        public static int no_alarms_title = 0x7f1001eb;

        public static int no_days = 0x7f1001ec;

        public static int no_schedule_yet = 0x7f1001ed;

        public static int none = 0x7f1001ee;

        public static int notifications = 0x7f1001f0;

        public static int now_playing = 0x7f1001f1;

        public static int off = 0x7f1001f2;

        public static int off_day = 0x7f1001f3;

        public static int offset_hours = 0x7f1001f4;

        public static int offset_hours_minutes = 0x7f1001f5;

        public static int offset_minutes = 0x7f1001f6;

        public static int ok = 0x7f1001f7;

        public static int on = 0x7f1001f8;

        public static int one_off_tomorrow = 0x7f1001f9;

        public static int open_oem_settings = 0x7f1001fa;

        public static int organise = 0x7f1001fb;

        public static int other_time = 0x7f1001fc;

        public static int output = 0x7f1001fd;

        public static int output_also_phone = 0x7f1001fe;

        public static int output_also_phone_hint = 0x7f1001ff;

        public static int output_bluetooth = 0x7f100200;

        public static int output_bluetooth_hint = 0x7f100201;

        public static int output_bluetooth_none = 0x7f100202;

        public static int output_bluetooth_permission = 0x7f100203;

        public static int output_cast = 0x7f100204;

        public static int output_cast_searching = 0x7f100205;

        public static int output_connect_hint = 0x7f100206;

        public static int output_fallback_after = 0x7f100207;

        public static int output_fallback_after_hint = 0x7f100208;

        public static int output_keep_alive = 0x7f100209;

        public static int output_keep_alive_hint = 0x7f10020a;

        public static int output_phone = 0x7f10020b;

        public static int output_plug = 0x7f10020c;

        public static int output_plug_hint = 0x7f10020d;

        public static int output_plug_none = 0x7f10020e;

        public static int paint_clear = 0x7f10020f;

        public static int paint_hint = 0x7f100210;

        public static int paint_mode = 0x7f100211;

        public static int per_day_times = 0x7f100212;

        public static int play_on = 0x7f100213;

        public static int pre_announce = 0x7f100214;

        public static int pre_announce_hint = 0x7f100215;

        public static int preview_none = 0x7f100216;

        public static int previous = 0x7f100217;

        public static int profile_from_day_kind = 0x7f100218;

        public static int region_be = 0x7f10021b;

        public static int region_nl = 0x7f10021c;

        public static int region_none = 0x7f10021d;

        public static int reliability_banner = 0x7f10021e;

        public static int reliability_banner_short = 0x7f10021f;

        public static int reliability_hint = 0x7f100220;

        public static int reliability_hint_short = 0x7f100221;

        public static int reliability_intro = 0x7f100222;

        public static int reliability_title = 0x7f100223;

        public static int remove = 0x7f100224;

        public static int remove_cycle = 0x7f100225;

        public static int rename = 0x7f100226;

        public static int rhythm = 0x7f100227;

        public static int ring_log_empty = 0x7f100228;

        public static int ring_log_fallback = 0x7f100229;

        public static int ring_log_focus_denied = 0x7f10022a;

        public static int ring_log_late = 0x7f10022b;

        public static int ring_log_no_sound = 0x7f10022c;

        public static int ring_log_sound_after = 0x7f10022d;

        public static int ring_log_title = 0x7f10022e;

        public static int ring_log_volume = 0x7f10022f;

        public static int roam_buttons = 0x7f100230;

        public static int roam_buttons_hint = 0x7f100231;

        public static int room_devices = 0x7f100232;

        public static int room_other = 0x7f100233;

        public static int room_selected = 0x7f100234;

        public static int room_selected_of = 0x7f100235;

        public static int save = 0x7f100236;

        public static int saved = 0x7f100237;

        public static int schedule = 0x7f100238;

        public static int schedule_from_calendar = 0x7f100239;

        public static int schedule_from_calendar_hint = 0x7f10023a;

        public static int series_continue = 0x7f10023d;

        public static int series_continue_hint = 0x7f10023e;

        public static int series_count = 0x7f10023f;

        public static int series_hint = 0x7f100240;

        public static int series_of = 0x7f100241;

        public static int series_position = 0x7f100242;

        public static int series_setting = 0x7f100243;

        public static int series_short = 0x7f100244;

        public static int series_summary = 0x7f100245;

        public static int series_summary_full = 0x7f100246;

        public static int set_cycle = 0x7f100247;

        public static int settings_app_backup = 0x7f100248;

        public static int settings_days = 0x7f100249;

        public static int settings_sub_app = 0x7f10024a;

        public static int settings_sub_days = 0x7f10024b;

        public static int settings_sub_integrations = 0x7f10024c;

        public static int settings_sub_notifications = 0x7f10024d;

        public static int settings_sub_organise = 0x7f10024e;

        public static int share = 0x7f10024f;

        public static int shift_count = 0x7f100250;

        public static int shift_types = 0x7f100251;

        public static int shift_types_explain = 0x7f100252;

        public static int skip_holidays = 0x7f100253;

        public static int skip_holidays_short = 0x7f100254;

        public static int skip_next = 0x7f100255;

        public static int skip_short = 0x7f100256;

        public static int snooze_block = 0x7f100258;

        public static int snooze_max_reached = 0x7f100259;

        public static int snooze_minutes = 0x7f10025a;

        public static int snooze_pair = 0x7f10025b;

        public static int snoozed_count = 0x7f10025c;

        public static int sound = 0x7f10025d;

        public static int sound_and_snooze = 0x7f10025e;

        public static int sound_default = 0x7f10025f;

        public static int sound_default_short = 0x7f100260;

        public static int sound_file = 0x7f100261;

        public static int sound_pick_file = 0x7f100262;

        public static int sound_pick_file_hint = 0x7f100263;

        public static int sound_pick_system = 0x7f100264;

        public static int sound_preview = 0x7f100265;

        public static int sound_stop_preview = 0x7f100266;

        public static int sound_stream_hint = 0x7f100267;

        public static int sound_stream_url = 0x7f100268;

        public static int sound_tab_alarm = 0x7f100269;

        public static int sound_tab_music = 0x7f10026a;

        public static int sound_tab_radio = 0x7f10026b;

        public static int sound_use_link = 0x7f10026c;

        public static int source_choose = 0x7f10026d;

        public static int speaker_check_text = 0x7f10026e;

        public static int speaker_check_title = 0x7f10026f;

        public static int spotify_link = 0x7f100270;

        public static int spotify_link_failed = 0x7f100271;

        public static int spotify_link_hint = 0x7f100272;

        public static int spotify_linked = 0x7f100273;

        public static int spotify_not_linked = 0x7f100274;

        public static int spotify_paste_link = 0x7f100275;

        public static int spotify_playlist_meta = 0x7f100276;

        public static int spotify_shuffle = 0x7f100277;

        public static int spotify_unlink = 0x7f100278;

        public static int spotify_unlink_question = 0x7f100279;

        public static int start = 0x7f10027a;

        public static int starts_at = 0x7f10027b;

        public static int stay_awake = 0x7f100280;

        public static int swap_buttons = 0x7f100281;

        public static int swap_buttons_hint = 0x7f100282;

        public static int swap_buttons_title = 0x7f100283;

        public static int swipe_to_dismiss = 0x7f100284;

        public static int swipe_wake_check = 0x7f100285;

        public static int sync_now = 0x7f100287;

        public static int tab_alarms = 0x7f100289;

        public static int tab_schedule = 0x7f10028a;

        public static int tab_settings = 0x7f10028b;

        public static int test_alarm_hint = 0x7f10028d;

        public static int test_alarm_now = 0x7f10028e;

        public static int test_output = 0x7f10028f;

        public static int test_output_fallback = 0x7f100290;

        public static int test_output_hint = 0x7f100291;

        public static int test_output_none = 0x7f100292;

        public static int test_output_ok = 0x7f100293;

        public static int test_output_running = 0x7f100294;

        public static int then_sound = 0x7f100295;

        public static int then_sound_count = 0x7f100296;

        public static int then_sound_hint = 0x7f100297;

        public static int then_until = 0x7f100298;

        public static int this_week = 0x7f100299;

        public static int time = 0x7f10029a;

        public static int tip_honor = 0x7f10029b;

        public static int tip_oppo = 0x7f10029c;

        public static int tip_samsung = 0x7f10029d;

        public static int tip_title = 0x7f10029e;

        public static int tip_vivo = 0x7f10029f;

        public static int tip_xiaomi = 0x7f1002a0;

        public static int trigger_calendar = 0x7f1002a3;

        public static int trigger_calendar_event = 0x7f1002a4;

        public static int trigger_once = 0x7f1002a5;

        public static int trigger_shift_at = 0x7f1002a6;

        public static int trigger_shift_before = 0x7f1002a7;

        public static int undo = 0x7f1002a8;

        public static int until_shift = 0x7f1002a9;

        public static int upcoming_title = 0x7f1002aa;

        public static int update_allow_unknown = 0x7f1002ab;

        public static int update_available_text = 0x7f1002ac;

        public static int update_available_title = 0x7f1002ad;

        public static int update_check = 0x7f1002ae;

        public static int update_checking = 0x7f1002af;

        public static int update_deferred = 0x7f1002b0;

        public static int update_downloading = 0x7f1002b1;

        public static int update_failed = 0x7f1002b2;

        public static int update_install = 0x7f1002b3;

        public static int update_signature_mismatch = 0x7f1002b4;

        public static int update_unsupported = 0x7f1002b5;

        public static int update_up_to_date = 0x7f1002b6;

        public static int updates = 0x7f1002b7;

        public static int use_cycle = 0x7f1002b8;

        public static int version_x = 0x7f1002b9;

        public static int vibrate = 0x7f1002ba;

        public static int vibrate_watch = 0x7f1002bb;

        public static int vibrate_watch_hint = 0x7f1002bc;

        public static int volume_ramp = 0x7f1002bd;

        public static int wake_check_after = 0x7f1002be;

        public static int wake_check_hint = 0x7f1002bf;

        public static int wake_check_setting = 0x7f1002c0;

        public static int wake_check_title = 0x7f1002c1;

        public static int watch_open_phone = 0x7f1002c2;

        public static int watch_title = 0x7f1002c3;

        public static int webhook = 0x7f1002c4;

        public static int webhook_hint = 0x7f1002c5;

        public static int webhook_names = 0x7f1002c6;

        public static int webhook_secret = 0x7f1002c7;

        public static int webhook_test = 0x7f1002c8;

        public static int weekdays = 0x7f1002c9;

        public static int weekend = 0x7f1002ca;

        public static int widget_description = 0x7f1002cb;

        public static int widget_no_alarm = 0x7f1002cc;

        public static int work_day = 0x7f1002cd;

        public static int work_days_hint = 0x7f1002ce;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Wakever = 0x7f11012b;

        public static int Theme_Wakever_AuthRedirect = 0x7f11012c;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        public static int widget_next_alarm_info = 0x7f130003;

        private xml() {
        }
    }
}
