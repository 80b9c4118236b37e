package com.pelrinia.pagetest;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int purple_200 = 2131034224;
        public static int purple_500 = 2131034225;
        public static int purple_700 = 2131034226;
        public static int teal_200 = 2131034239;
        public static int teal_700 = 2131034240;
        public static int white = 2131034277;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_ai_bubble = 2131165267;
        public static int bg_first_btn = 2131165268;
        public static int bg_permission = 2131165269;
        public static int bg_talk = 2131165270;
        public static int bg_user_bubble = 2131165271;
        public static int dialog_background_top_rounded = 2131165371;
        public static int ic_launcher_background = 2131165378;
        public static int ic_launcher_foreground = 2131165379;
        public static int rounded_button_black = 2131165416;
        public static int rounded_button_gray = 2131165417;
        public static int rounded_button_white = 2131165418;
        public static int shape_blue_no_bottom_right_corner = 2131165419;
        public static int shape_gray_no_bottom_left_corner = 2131165420;
        public static int shape_white_no_bottom_left_corner = 2131165421;
    }

    public static final class id {
        private id() {
        }

        public static int btnClose = 2131230840;
        public static int btn_asr_start = 2131230841;
        public static int btn_camera = 2131230843;
        public static int btn_negative = 2131230849;
        public static int btn_pause = 2131230852;
        public static int btn_positive = 2131230853;
        public static int btn_resume = 2131230854;
        public static int btn_start = 2131230857;
        public static int btn_stop = 2131230858;
        public static int btn_unity = 2131230862;
        public static int card_preview = 2131230868;
        public static int countdown_text = 2131230904;
        public static int dialog_container = 2131230956;
        public static int flash_overlay = 2131231001;
        public static int iv_back = 2131231055;
        public static int iv_camera_arrow = 2131231056;
        public static int iv_card = 2131231057;
        public static int iv_center_gif = 2131231058;
        public static int iv_count_gif = 2131231059;
        public static int iv_first_ai = 2131231061;
        public static int iv_first_tap = 2131231062;
        public static int iv_loading = 2131231064;
        public static int iv_mic = 2131231065;
        public static int iv_text = 2131231071;
        public static int iv_voice = 2131231073;
        public static int ll_seconed = 2131231096;
        public static int previewView = 2131231147;
        public static int recyclerView = 2131231206;
        public static int rl_ac_camera = 2131231217;
        public static int rl_back = 2131231218;
        public static int rl_tip = 2131231220;
        public static int rl_title = 2131231221;
        public static int subtitleText = 2131231287;
        public static int texture_view = 2131231321;
        public static int tvTitle = 2131231337;
        public static int tv_answer = 2131231339;
        public static int tv_btn = 2131231341;
        public static int tv_camera_pelrinia = 2131231342;
        public static int tv_camera_first = 2131231343;
        public static int tv_code = 2131231346;
        public static int tv_copy = 2131231348;
        public static int tv_message = 2131231355;
        public static int tv_permission_tip = 2131231357;
        public static int tv_status = 2131231364;
        public static int tv_talk = 2131231365;
        public static int tv_tap = 2131231366;
        public static int tv_user_talk = 2131231368;
        public static int unity_container = 2131231372;
        public static int wave_animation_view = 2131231393;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_agent = 2131427356;
        public static int activity_camera = 2131427357;
        public static int activity_camera_countdown = 2131427358;
        public static int activity_create_first = 2131427359;
        public static int activity_loading = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_test = 2131427363;
        public static int dialog_custom = 2131427404;
        public static int dialog_subtitles = 2131427405;
        public static int item_subtitle = 2131427419;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int other = 2131558450;
        public static int bc_down = 2131558400;
        public static int bg_camera = 2131558401;
        public static int bg_loading = 2131558402;
        public static int bg_soke_camera = 2131558403;
        public static int face = 2131558413;
        public static int ic_close = 2131558414;
        public static int ic_launcher = 2131558415;
        public static int ic_launcher_round = 2131558416;
        public static int ic_mic = 2131558417;
        public static int icon_back_arrow_black = 2131558418;
        public static int icon_camera_arrow = 2131558419;
        public static int icon_camera_first = 2131558420;
        public static int icon_camera_point = 2131558421;
        public static int icon_camera_seconed_tap = 2131558422;
        public static int icon_camera_sencond = 2131558423;
        public static int icon_center = 2131558424;
        public static int icon_count = 2131558425;
        public static int icon_create_loading = 2131558426;
        public static int icon_dialog_down = 2131558427;
        public static int icon_dialog_lefrt = 2131558428;
        public static int icon_dialog_right = 2131558429;
        public static int icon_first_ai = 2131558430;
        public static int icon_first_back = 2131558431;
        public static int icon_first_back_back = 2131558432;
        public static int icon_first_creat = 2131558433;
        public static int icon_first_fenshen = 2131558434;
        public static int icon_first_tap = 2131558435;
        public static int icon_first_text = 2131558436;
        public static int icon_first_tip = 2131558437;
        public static int icon_loading = 2131558438;
        public static int icon_make_call = 2131558439;
        public static int icon_make_call_un = 2131558440;
        public static int icon_mic_close = 2131558441;
        public static int icon_mic_open = 2131558442;
        public static int icon_talk_top = 2131558443;
        public static int icon_text_title = 2131558444;
        public static int icon_voice_title = 2131558445;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {
        }

        public static int CameraFullScreenTheme = 2131689638;
        public static int CustomDialogTheme = 2131689642;
        public static int Theme_PelriNia = 2131689753;
        public static int Theme_MainActivity = 2131689776;
        public static int style_dialog_bottom = 2131689873;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int network_security_config = 2131820548;
    }
}
