package com.google.mediapipe.examples.poselandmarker;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int activity_types = 0x7f030000;
        public static int delegate_spinner_titles = 0x7f030001;
        public static int diet_styles = 0x7f030002;
        public static int models_spinner_titles = 0x7f030003;
        public static int plan_days = 0x7f030004;
        public static int plan_goals = 0x7f030005;
        public static int tracked_exercises = 0x7f030006;
    }
    public static final class color {
        private color() {}
        public static int bg_nav_item = 0x7f060021;
        public static int bottom_sheet_background = 0x7f060022;
        public static int bottom_sheet_text_color = 0x7f060023;
        public static int card_dark = 0x7f06002c;
        public static int feedback_attention = 0x7f06005d;
        public static int feedback_good = 0x7f06005e;
        public static int icActive = 0x7f060063;
        public static int icFocused = 0x7f060064;
        public static int icPressed = 0x7f060065;
        public static int ic_launcher_background = 0x7f060066;
        public static int mp_color_error = 0x7f060216;
        public static int mp_color_primary = 0x7f060217;
        public static int mp_color_primary_dark = 0x7f060218;
        public static int mp_color_primary_variant = 0x7f060219;
        public static int mp_color_secondary = 0x7f06021a;
        public static int mp_color_secondary_variant = 0x7f06021b;
        public static int toolbar_background = 0x7f060269;
    }
    public static final class dimen {
        private dimen() {}
        public static int bottom_sheet_control_btn_size = 0x7f070052;
        public static int bottom_sheet_control_text_side_margin = 0x7f070053;
        public static int bottom_sheet_default_row_margin = 0x7f070054;
        public static int bottom_sheet_padding = 0x7f070055;
        public static int bottom_sheet_peek_height = 0x7f070056;
        public static int bottom_sheet_spinner_delegate_min_width = 0x7f070057;
        public static int bottom_sheet_spinner_model_min_width = 0x7f070058;
        public static int bottom_sheet_text_size = 0x7f070059;
        public static int fab_margin = 0x7f070098;
        public static int round_button_medium = 0x7f07026c;
        public static int stroke_small = 0x7f07026e;
    }
    public static final class drawable {
        private drawable() {}
        public static int brand_badge = 0x7f080073;
        public static int coach_panel = 0x7f08007c;
        public static int ic_baseline_add_24 = 0x7f080082;
        public static int ic_baseline_photo_camera_24 = 0x7f080083;
        public static int ic_baseline_photo_library_24 = 0x7f080084;
        public static int ic_minus = 0x7f08008a;
        public static int ic_plus = 0x7f08008f;
        public static int icn_chevron_up = 0x7f080090;
        public static int media_pipe_banner = 0x7f0800a3;
        public static int ic_formcoach = 0x7f0800a4;
        public static int category_running = 0x7f0800a5;
        public static int category_swimming = 0x7f0800a6;
        public static int ic_notification = 0x7f0800a7;
        public static int ic_add_set = 0x7f0800a8;
        public static int ic_home = 0x7f0800a9;
        public static int ic_arrow_back_rtl = 0x7f0800aa;
    }
    public static final class id {
        private id() {}
        public static int action_camera_to_permissions = 0x7f09003a;
        public static int action_permissions_to_camera = 0x7f090044;
        public static int activity_spinner = 0x7f090048;
        public static int angle_value = 0x7f090051;
        public static int bottom_sheet_layout = 0x7f090064;
        public static int brand_chips = 0x7f090069;
        public static int camera_container = 0x7f09006d;
        public static int camera_fragment = 0x7f09006e;
        public static int chat_button = 0x7f090079;
        public static int chat_input = 0x7f09007a;
        public static int chat_result = 0x7f09007b;
        public static int close_camera = 0x7f090084;
        public static int create_plan_button = 0x7f090094;
        public static int days_spinner = 0x7f09009a;
        public static int detection_threshold_minus = 0x7f0900a6;
        public static int detection_threshold_plus = 0x7f0900a7;
        public static int detection_threshold_value = 0x7f0900a8;
        public static int diet_spinner = 0x7f0900aa;
        public static int exercise_spinner = 0x7f0900c6;
        public static int feedback_card = 0x7f0900cb;
        public static int feedback_detail = 0x7f0900cc;
        public static int feedback_title = 0x7f0900cd;
        public static int fragment_container = 0x7f0900de;
        public static int gallery_fragment = 0x7f0900e2;
        public static int goal_spinner = 0x7f0900e5;
        public static int inference_time_label = 0x7f0900fc;
        public static int inference_time_val = 0x7f0900fd;
        public static int machine_list = 0x7f090111;
        public static int machine_title = 0x7f090112;
        public static int nav_graph = 0x7f09014d;
        public static int navigation = 0x7f09014f;
        public static int nutrition_button = 0x7f090162;
        public static int nutrition_result = 0x7f090163;
        public static int overlay = 0x7f090169;
        public static int permissions_fragment = 0x7f090177;
        public static int plan_result = 0x7f090179;
        public static int presence_threshold_minus = 0x7f09017c;
        public static int presence_threshold_plus = 0x7f09017d;
        public static int presence_threshold_value = 0x7f09017e;
        public static int rep_count = 0x7f090185;
        public static int result_count = 0x7f090186;
        public static int save_set_button = 0x7f090191;
        public static int search_input = 0x7f0901a0;
        public static int set_exercise = 0x7f0901a8;
        public static int set_reps = 0x7f0901a9;
        public static int set_weight = 0x7f0901aa;
        public static int spinner_delegate = 0x7f0901be;
        public static int spinner_model = 0x7f0901bf;
        public static int switch_camera = 0x7f0901d5;
        public static int toolbar = 0x7f0901f9;
        public static int tracking_threshold_minus = 0x7f0901fd;
        public static int tracking_threshold_plus = 0x7f0901fe;
        public static int tracking_threshold_value = 0x7f0901ff;
        public static int view_finder = 0x7f09020e;
        public static int guide_title = 0x7f09020f;
        public static int guide_close = 0x7f090210;
        public static int guide_video = 0x7f090211;
        public static int guide_source = 0x7f090212;
        public static int guide_muscles = 0x7f090213;
        public static int guide_steps = 0x7f090214;
        public static int guide_action = 0x7f090215;
    }
    public static final class integer {
        private integer() {}
        public static int bottom_sheet_control_text_min_ems = 0x7f0a0003;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int fragment_camera = 0x7f0c002d;
        public static int fragment_gallery = 0x7f0c002e;
        public static int info_bottom_sheet = 0x7f0c002f;
        public static int dialog_exercise_guide = 0x7f0c0030;
    }
    public static final class menu {
        private menu() {}
        public static int menu_bottom_nav = 0x7f0e0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }
    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 0x7f100000;
    }
    public static final class string {
        private string() {}
        public static int alt_bottom_sheet_chevron = 0x7f12001b;
        public static int alt_bottom_sheet_max_results_button_minus = 0x7f12001c;
        public static int alt_bottom_sheet_max_results_button_plus = 0x7f12001d;
        public static int alt_bottom_sheet_threshold_button_minus = 0x7f12001e;
        public static int alt_bottom_sheet_threshold_button_plus = 0x7f12001f;
        public static int app_name = 0x7f120021;
        public static int label_delegate = 0x7f120035;
        public static int label_fps = 0x7f120036;
        public static int label_inference_time = 0x7f120037;
        public static int label_models = 0x7f120038;
        public static int label_num_poses = 0x7f120039;
        public static int label_pose_detection_confidence_threshold = 0x7f12003a;
        public static int label_pose_presence_confidence_threshold = 0x7f12003b;
        public static int label_pose_tracking_confidence_threshold = 0x7f12003c;
        public static int media_pipe = 0x7f12005c;
        public static int menu_camera = 0x7f12005d;
        public static int menu_gallery = 0x7f12005e;
        public static int tv_gallery_placeholder = 0x7f1200a0;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f130007;
        public static int AppThemeProgressStyle = 0x7f130008;
        public static int BottomSheetSpinnerItemStyle = 0x7f130110;
    }
}
