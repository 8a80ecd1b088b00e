package com.example.sensorlist;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int primary_color = 0x7f0502ed;
        public static int primary_dark_color = 0x7f0502ee;
        public static int purple_200 = 0x7f0502f7;
        public static int purple_500 = 0x7f0502f8;
        public static int purple_700 = 0x7f0502f9;
        public static int teal_200 = 0x7f050306;
        public static int teal_700 = 0x7f050307;
        public static int white = 0x7f05030a;

        private color() {
        }
    }

    public static final class dimen {
        public static int mark_candidate_border_width = 0x7f06021b;
        public static int mark_candidate_corner_radius = 0x7f06021c;
        public static int mark_candidate_gap = 0x7f06021d;
        public static int mark_candidate_min_height = 0x7f06021e;
        public static int mark_candidate_padding_horizontal = 0x7f06021f;
        public static int mark_candidate_padding_vertical = 0x7f060220;
        public static int mark_candidate_top_margin = 0x7f060221;
        public static int mark_dialog_input_padding_bottom = 0x7f060222;
        public static int mark_dialog_input_padding_horizontal = 0x7f060223;
        public static int mark_dialog_input_padding_top = 0x7f060224;
        public static int mark_dialog_padding = 0x7f060225;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_back = 0x7f070088;
        public static int ic_delete = 0x7f070091;
        public static int ic_delete_thin = 0x7f070092;
        public static int ic_dropdown = 0x7f070093;
        public static int ic_edit = 0x7f070094;
        public static int ic_file = 0x7f070095;
        public static int ic_file_csv = 0x7f070096;
        public static int ic_file_json = 0x7f070097;
        public static int ic_file_txt = 0x7f070098;
        public static int ic_file_zip = 0x7f070099;
        public static int ic_folder = 0x7f07009a;
        public static int ic_launcher_background = 0x7f07009c;
        public static int ic_launcher_foreground = 0x7f07009d;
        public static int ic_logcat_filter_history_arrow = 0x7f07009e;
        public static int ic_multi_select = 0x7f0700a6;
        public static int ic_refresh = 0x7f0700a7;
        public static int ic_share = 0x7f0700a9;
        public static int ic_zip = 0x7f0700aa;
        public static int item_file_list_selector = 0x7f0700ab;
        public static int logcat_backlog_indicator = 0x7f0700ac;
        public static int logcat_filter_history_popup_bg = 0x7f0700ad;
        public static int logcat_terminal_container = 0x7f0700ae;
        public static int mark_candidate_item_bg = 0x7f0700ba;
        public static int mark_divider = 0x7f0700bb;
        public static int overlay_background = 0x7f0700f9;
        public static int overlay_divider = 0x7f0700fa;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_toggle_recording = 0x7f080044;
        public static int applyCustomRate = 0x7f080051;
        public static int btnDataCollect = 0x7f080064;
        public static int btnDelete = 0x7f080065;
        public static int btnFileManager = 0x7f080066;
        public static int btnLogcat = 0x7f080067;
        public static int btnSensorList = 0x7f080068;
        public static int buttonApplyFilter = 0x7f080069;
        public static int buttonCancel = 0x7f08006a;
        public static int buttonClearLogs = 0x7f08006b;
        public static int buttonConfirm = 0x7f08006c;
        public static int buttonDeleteHistory = 0x7f08006d;
        public static int buttonKeywordHistory = 0x7f08006e;
        public static int buttonOpenHelp = 0x7f08006f;
        public static int buttonPauseResume = 0x7f080071;
        public static int button_add_mark = 0x7f080072;
        public static int button_dropdown = 0x7f080073;
        public static int button_floating = 0x7f080074;
        public static int button_lock = 0x7f080075;
        public static int button_start_collect = 0x7f080076;
        public static int checkBoxFile = 0x7f080083;
        public static int customRateInput = 0x7f08009d;
        public static int customRateLayout = 0x7f08009e;
        public static int editKeyword = 0x7f0800c2;
        public static int editTextCollectorInfo = 0x7f0800c3;
        public static int editTextMarkDescription = 0x7f0800c4;
        public static int editText_usecase_id = 0x7f080252;
        public static int editText_major = 0x7f0800c5;
        public static int editText_minor = 0x7f0800c6;
        public static int expandIcon = 0x7f0800d0;
        public static int frameFileIcon = 0x7f0800e2;
        public static int headerLayout = 0x7f0800ed;
        public static int imageViewFileIcon = 0x7f0800fb;
        public static int layoutKeywordHistoryAnchor = 0x7f080109;
        public static int layoutMarkCandidateRows = 0x7f08010a;
        public static int layoutNote = 0x7f08010b;
        public static int listViewFiles = 0x7f080113;
        public static int lock_hint_text = 0x7f080115;
        public static int lock_layer = 0x7f080116;
        public static int menu_compress_selected = 0x7f080131;
        public static int menu_delete_selected = 0x7f080132;
        public static int menu_multi_select = 0x7f080133;
        public static int menu_refresh = 0x7f080134;
        public static int optionIcon = 0x7f08017a;
        public static int optionText = 0x7f08017b;
        public static int recyclerFilterHistory = 0x7f080194;
        public static int recyclerLogLines = 0x7f080195;
        public static int recyclerView = 0x7f080196;
        public static int recyclerView_marks = 0x7f080197;
        public static int samplingRateSpinner = 0x7f0801a0;
        public static int scrollView2 = 0x7f0801aa;
        public static int sensorInfo = 0x7f0801b9;
        public static int sensorName = 0x7f0801ba;
        public static int sensorType = 0x7f0801bb;
        public static int sensorValues = 0x7f0801bc;
        public static int sensorWaveformView = 0x7f0801bd;
        public static int spinnerCollectType = 0x7f0801cf;
        public static int spinner_visual_sensor = 0x7f0801d0;
        public static int tabLayout = 0x7f0801e6;
        public static int textDependencyHint = 0x7f0801f7;
        public static int textEnableCommand = 0x7f0801f8;
        public static int textEnableStep1 = 0x7f0801f9;
        public static int textEnableStep2 = 0x7f0801fa;
        public static int textEnableTitle = 0x7f0801fb;
        public static int textHistoryKeyword = 0x7f0801fd;
        public static int textLogLine = 0x7f0801fe;
        public static int textNoteMessage = 0x7f0801ff;
        public static int textNoteTitle = 0x7f080200;
        public static int textRootStatus = 0x7f080201;
        public static int textStopCommand = 0x7f080205;
        public static int textStopStep1 = 0x7f080206;
        public static int textStopStep2 = 0x7f080207;
        public static int textStopTitle = 0x7f080208;
        public static int textView10 = 0x7f08020a;
        public static int textView11 = 0x7f08020b;
        public static int textView6 = 0x7f08020c;
        public static int textView9 = 0x7f08020d;
        public static int textViewEmpty = 0x7f08020e;
        public static int textViewFileDate = 0x7f08020f;
        public static int textViewFileName = 0x7f080210;
        public static int textViewFileSize = 0x7f080211;
        public static int textViewIconLabel = 0x7f080212;
        public static int textViewOption = 0x7f080213;
        public static int textViewPath = 0x7f080214;
        public static int textView_case_desc = 0x7f080215;
        public static int textView_collect_type = 0x7f080216;
        public static int textView_collect_type_desc = 0x7f080217;
        public static int textView_collector = 0x7f080218;
        public static int textView_duration = 0x7f080219;
        public static int textView_error = 0x7f08021a;
        public static int textView_real_time_freq = 0x7f08021b;
        public static int textView_save_path = 0x7f08021c;
        public static int textView_screen_hint = 0x7f08021d;
        public static int textView_timestamp = 0x7f08021e;
        public static int textView_usecase_id_text = 0x7f08021f;
        public static int timestampText = 0x7f08022a;
        public static int titleContainer = 0x7f08022c;
        public static int toolbar = 0x7f080230;
        public static int tvDescription = 0x7f08023c;
        public static int tvGitLink = 0x7f08023d;
        public static int tvTimestamp = 0x7f08023e;
        public static int tvUserGuideLink = 0x7f08023f;
        public static int tvVersion = 0x7f080240;
        public static int valuesLayout = 0x7f080246;
        public static int viewBacklogIndicator = 0x7f080248;
        public static int viewPager = 0x7f080249;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_file_list = 0x7f0b001c;
        public static int activity_logcat_debug = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_main_datacollect = 0x7f0b001f;
        public static int activity_main_sensorlist = 0x7f0b0020;
        public static int dialog_data_collect = 0x7f0b0031;
        public static int dialog_logcat_help = 0x7f0b0032;
        public static int dialog_mark_edit = 0x7f0b0033;
        public static int fragment_sensor_data = 0x7f0b0034;
        public static int fragment_sensor_info = 0x7f0b0035;
        public static int item_dialog_file_option = 0x7f0b0038;
        public static int item_dialog_scene_option = 0x7f0b0039;
        public static int item_file_list = 0x7f0b003a;
        public static int item_logcat_filter_history = 0x7f0b003b;
        public static int item_logcat_line = 0x7f0b003c;
        public static int item_mark = 0x7f0b003d;
        public static int item_mark_candidate = 0x7f0b003e;
        public static int item_mark_candidate_row = 0x7f0b003f;
        public static int item_sensor = 0x7f0b0040;
        public static int item_sensor_info = 0x7f0b0041;
        public static int item_visual_sensor_spinner_dropdown = 0x7f0b0042;
        public static int item_visual_sensor_spinner_selected = 0x7f0b0043;
        public static int popup_logcat_filter_history = 0x7f0b007d;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_file_list = 0x7f0d0000;
        public static int menu_main = 0x7f0d0001;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_apply_filter = 0x7f11001b;
        public static int action_clear_logs = 0x7f11001c;
        public static int action_delete_filter_history = 0x7f11001d;
        public static int action_open_filter_history = 0x7f11001e;
        public static int action_open_filter_history_symbol = 0x7f11001f;
        public static int action_pause_stream = 0x7f110020;
        public static int action_proxy_help = 0x7f110021;
        public static int action_reconnect_proxy = 0x7f110022;
        public static int action_resume_stream = 0x7f110023;
        public static int app_name = 0x7f110025;
        public static int app_subtitle = 0x7f110026;
        public static int app_title = 0x7f110027;
        public static int current_collector = 0x7f11003b;
        public static int data_save_path = 0x7f11003c;
        public static int file_manager = 0x7f110043;
        public static int logcat_debug = 0x7f110050;
        public static int logcat_keyword_hint = 0x7f110051;
        public static int logcat_proxy_checking = 0x7f110052;
        public static int logcat_proxy_connected = 0x7f110053;
        public static int logcat_proxy_dependency_hint = 0x7f110054;
        public static int logcat_proxy_disconnected = 0x7f110055;
        public static int logcat_proxy_enable_title = 0x7f110056;
        public static int logcat_proxy_help_step_1 = 0x7f110057;
        public static int logcat_proxy_help_step_2 = 0x7f110058;
        public static int logcat_proxy_note_title = 0x7f110059;
        public static int logcat_proxy_paused = 0x7f11005a;
        public static int logcat_proxy_reconnecting = 0x7f11005b;
        public static int logcat_proxy_script_export_failed = 0x7f11005c;
        public static int logcat_proxy_stop_step_1 = 0x7f11005d;
        public static int logcat_proxy_stop_step_2 = 0x7f11005e;
        public static int logcat_proxy_stop_title = 0x7f11005f;
        public static int screen_hint_text = 0x7f1100c9;
        public static int sensor_data_collect = 0x7f1100ce;
        public static int sensor_list = 0x7f1100cf;
        public static int version_str = 0x7f1100d3;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Sensorlist = 0x7f120078;
        public static int Theme_SensorList = 0x7f120272;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int dimens = 0x7f140002;
        public static int file_paths = 0x7f140003;

        private xml() {
        }
    }
}
