package com.nhn.android.searchserviceapi;

public final class R {

    public static final class drawable {
        public static final int bg_noti_box = 2130837505;
        public static final int btn_noti_back_normal = 2130837506;
        public static final int btn_noti_back_press = 2130837507;
        public static final int btn_noti_off = 2130837508;
        public static final int btn_noti_on = 2130837509;
        public static final int btn_noti_update_disable = 2130837510;
        public static final int btn_noti_update_normal = 2130837511;
        public static final int btn_noti_update_press = 2130837512;
        public static final int ic_launcher = 2130837618;
        public static final int ic_new4 = 2130837619;
        public static final int naver_notice_arrow_normal = 2130837662;
        public static final int naver_notice_bg_promotion = 2130837663;
        public static final int naver_notice_bg_top_01 = 2130837664;
        public static final int naver_notice_bg_top_green = 2130837665;
        public static final int naver_notice_bg_top_green_new = 2130837666;
        public static final int naver_notice_body_btn_selector = 2130837667;
        public static final int naver_notice_btn02_focus = 2130837668;
        public static final int naver_notice_btn02_normal = 2130837669;
        public static final int naver_notice_btn02_select = 2130837670;
        public static final int naver_notice_btn_focused = 2130837671;
        public static final int naver_notice_btn_pressed = 2130837672;
        public static final int naver_notice_ico_event_1 = 2130837673;
        public static final int naver_notice_ico_event_2 = 2130837674;
        public static final int naver_notice_ico_minus = 2130837675;
        public static final int naver_notice_ico_n = 2130837676;
        public static final int naver_notice_ico_off_1 = 2130837677;
        public static final int naver_notice_ico_off_2 = 2130837678;
        public static final int naver_notice_ico_on_1 = 2130837679;
        public static final int naver_notice_ico_on_2 = 2130837680;
        public static final int naver_notice_ico_on_3 = 2130837681;
        public static final int naver_notice_ico_on_4 = 2130837682;
        public static final int naver_notice_promotion_btn_normal = 2130837683;
        public static final int naver_notice_selector_back_btn = 2130837684;
        public static final int naver_notice_selector_btn_archive_detail = 2130837685;
        public static final int naver_notice_selector_close_btn = 2130837686;
        public static final int naver_notice_selector_fwd_btn = 2130837687;
        public static final int naver_notice_show_btn_selector = 2130837688;
        public static final int naver_notice_title_back_btn_selector = 2130837689;
        public static final int naver_notice_webview_bottom = 2130837690;
        public static final int naver_notice_webview_progressbar = 2130837691;
        public static final int wheel_bg = 2130837775;
        public static final int wheel_val = 2130837776;
    }

    public static final class id {
        public static final int naver_notice_body_area = 2131296563;
        public static final int naver_notice_body_button = 2131296565;
        public static final int naver_notice_body_text = 2131296564;
        public static final int naver_notice_card = 2131296557;
        public static final int naver_notice_date = 2131296562;
        public static final int naver_notice_empty_msg = 2131296556;
        public static final int naver_notice_listview = 2131296555;
        public static final int naver_notice_show_button = 2131296559;
        public static final int naver_notice_title = 2131296561;
        public static final int naver_notice_title_area = 2131296553;
        public static final int naver_notice_title_back_button = 2131296554;
        public static final int naver_notice_title_card = 2131296558;
        public static final int naver_notice_type = 2131296560;
        public static final int navernotice_webview = 2131296580;
        public static final int navernotice_webview_eventlayout = 2131296566;
        public static final int notice_close = 2131296568;
        public static final int notice_promotion_text = 2131296567;
        public static final int progress_bar = 2131296576;
        public static final int title = 2131296575;
        public static final int title_bg = 2131296578;
        public static final int web_holder = 2131296577;
        public static final int webview_backkey = 2131296570;
        public static final int webview_bottom = 2131296569;
        public static final int webview_border = 2131296573;
        public static final int webview_endkey = 2131296574;
        public static final int webview_forwordkey = 2131296571;
        public static final int webview_gotoKey = 2131296572;
    }

    public static final class layout {
        public static final int naver_notice_archive_activity = 2130903112;
        public static final int naver_notice_archive_list_item = 2130903113;
        public static final int naver_notice_event_toolbar = 2130903114;
        public static final int naver_notice_minibrowser_toolbar2 = 2130903115;
        public static final int naver_notice_top_green_bar = 2130903116;
        public static final int naver_notice_top_option_common = 2130903117;
        public static final int naver_notice_webview_layout = 2130903118;
        public static final int naver_notice_webview_layout2 = 2130903119;
        public static final int naver_notice_webview_page = 2130903120;
        public static final int navernoticeweb = 2130903121;
        public static final int wheel_text = 2130903152;
    }

    public static final class string {
        public static final int app_name = 2131427340;
        public static final int event_close = 2131427448;
        public static final int event_processing = 2131427450;
        public static final int notice_close = 2131427500;
        public static final int notice_name = 2131427508;
        public static final int spinner_prompt = 2131427591;
        public static final int key_notice_data = 2131427464;
        public static final int key_body_view = 2131427463;
        public static final int notice_list_using_latest_version = 2131427505;
        public static final int notice_list_upadte_latest_version = 2131427504;
        public static final int notice_list_show_details = 2131427503;
        public static final int notice_list_check_details_by_button = 2131427502;
        public static final int notice_msg_please_wait = 2131427507;
        public static final int notice_msg_no_items = 2131427506;
        public static final int notice_dont_show_agin_text = 2131427501;
        public static final int notice_popup_go = 2131427513;
        public static final int notice_popup_cancel = 2131427509;
        public static final int notice_popup_update_now = 2131427516;
        public static final int notice_popup_later = 2131427514;
        public static final int notice_popup_event_go = 2131427512;
        public static final int notice_popup_ok = 2131427515;
        public static final int notice_popup_error_network = 2131427510;
        public static final int notice_popup_error_server_api = 2131427511;
        public static final int notice_promotion_text = 2131427517;
        public static final int notice_type_update = 2131427520;
        public static final int notice_type_event = 2131427518;
        public static final int notice_type_normal = 2131427519;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
    }
}
