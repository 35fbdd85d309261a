package com.google.android.gms.appindexing;

public final class R {

    public static final class style {
    }

    public static final class drawable {
        public static final int common_google_signin_btn_icon_dark = 2130837736;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837738;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837739;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837740;
        public static final int common_google_signin_btn_icon_light = 2130837741;
        public static final int common_google_signin_btn_icon_light_focused = 2130837743;
        public static final int common_google_signin_btn_icon_light_normal = 2130837744;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837745;
        public static final int common_google_signin_btn_text_dark = 2130837746;
        public static final int common_google_signin_btn_text_dark_focused = 2130837748;
        public static final int common_google_signin_btn_text_dark_normal = 2130837749;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837750;
        public static final int common_google_signin_btn_text_light = 2130837751;
        public static final int common_google_signin_btn_text_light_focused = 2130837753;
        public static final int common_google_signin_btn_text_light_normal = 2130837754;
        public static final int common_google_signin_btn_text_light_pressed = 2130837755;
        public static final int common_plus_signin_btn_icon_dark = 2130837757;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837758;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837759;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837760;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837761;
        public static final int common_plus_signin_btn_icon_light = 2130837762;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837763;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837764;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837765;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837766;
        public static final int common_plus_signin_btn_text_dark = 2130837767;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837768;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837769;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837770;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837771;
        public static final int common_plus_signin_btn_text_light = 2130837772;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837773;
        public static final int common_plus_signin_btn_text_light_focused = 2130837774;
        public static final int common_plus_signin_btn_text_light_normal = 2130837775;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837776;
        public static final int common_full_open_on_phone = 2130837735;
        public static final int common_ic_googleplayservices = 2130837756;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837737;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837742;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837747;
        public static final int common_google_signin_btn_text_light_disabled = 2130837752;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427336;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131099686;
        public static final int common_signin_button_text = 2131099696;
        public static final int common_signin_button_text_long = 2131099697;
        public static final int common_open_on_phone = 2131099695;
        public static final int common_google_play_services_install_title = 2131099674;
        public static final int common_google_play_services_updating_text = 2131099692;
        public static final int common_google_play_services_update_button = 2131099689;
        public static final int common_google_play_services_invalid_account_text = 2131099675;
        public static final int common_google_play_services_network_error_title = 2131099678;
        public static final int common_google_play_services_network_error_text = 2131099677;
        public static final int common_google_play_services_api_unavailable_text = 2131099667;
        public static final int common_google_play_services_enable_text = 2131099669;
        public static final int common_google_play_services_install_text_tablet = 2131099673;
        public static final int common_google_play_services_enable_title = 2131099670;
        public static final int common_google_play_services_notification_ticker = 2131099679;
        public static final int common_google_play_services_unsupported_text = 2131099687;
        public static final int common_google_play_services_unsupported_title = 2131099688;
        public static final int common_google_play_services_updating_title = 2131099693;
        public static final int common_google_play_services_update_text = 2131099690;
        public static final int common_google_play_services_update_title = 2131099691;
        public static final int common_google_play_services_install_text_phone = 2131099672;
        public static final int common_google_play_services_install_button = 2131099671;
        public static final int common_google_play_services_enable_button = 2131099668;
        public static final int common_google_play_services_invalid_account_title = 2131099676;
        public static final int common_google_play_services_sign_in_failed_title = 2131099685;
        public static final int common_google_play_services_sign_in_failed_text = 2131099684;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_light_default = 2131492890;
        public static final int common_google_signin_btn_text_light_pressed = 2131492893;
        public static final int common_google_signin_btn_text_light = 2131492976;
        public static final int common_google_signin_btn_text_dark_default = 2131492886;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492889;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492901;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492897;
        public static final int common_plus_signin_btn_text_dark = 2131492977;
        public static final int common_google_signin_btn_text_light_disabled = 2131492891;
        public static final int common_google_signin_btn_text_light_focused = 2131492892;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492887;
        public static final int common_google_signin_btn_text_dark_focused = 2131492888;
        public static final int common_google_signin_btn_text_dark = 2131492975;
        public static final int common_action_bar_splitter = 2131492885;
        public static final int common_plus_signin_btn_text_light_default = 2131492898;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492899;
        public static final int common_plus_signin_btn_text_light_focused = 2131492900;
        public static final int common_plus_signin_btn_text_light = 2131492978;
        public static final int common_plus_signin_btn_text_dark_default = 2131492894;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492895;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492896;
    }

    public static final class id {
        public static final int dark = 2131558465;
        public static final int none = 2131558419;
        public static final int adjust_height = 2131558454;
        public static final int icon_only = 2131558461;
        public static final int adjust_width = 2131558455;
        public static final int auto = 2131558464;
        public static final int standard = 2131558462;
        public static final int light = 2131558466;
        public static final int wide = 2131558463;
        public static final int wrap_content = 2131558429;
        public static final int normal = 2131558415;
    }

    public static final class attr {
        public static final int imageAspectRatio = 2130772167;
        public static final int colorScheme = 2130772212;
        public static final int circleCrop = 2130772168;
        public static final int buttonSize = 2130772211;
        public static final int scopeUris = 2130772213;
        public static final int imageAspectRatioAdjust = 2130772166;
    }

    public static final class styleable {
        public static final int[] SignInButton = {2130772211, 2130772212, 2130772213};
        public static final int[] LoadingImageView = {2130772166, 2130772167, 2130772168};

        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

    public static final class raw {
    }
}
