package com.melravel.lms;

/**
 * Resource ids as plain ints grouped by resource type. The same name in two groups is two separate
 * ids, as with chat_date_bg and error_offline.
 */
public final class AppResourceIds {
    private AppResourceIds() {}

    /**
     * Nothing checks these values. Passing an id from the wrong group, such as a layout id to
     * findViewById, compiles but fails at run time.
     */
    public static final class color {
        /**
         * The fields are not final, so they are not compile-time constants and cannot be used as
         * switch case labels.
         */
        public static int black = 2131099682;
        public static int chat_bubble_received = 2131099701;
        public static int chat_bubble_sent = 2131099702;
        public static int chat_date_bg = 2131099703;
        public static int chat_text_received = 2131099704;
        public static int chat_text_sent = 2131099705;
        public static int chat_time = 2131099706;
        public static int on_surface = 2131100411;
        public static int on_surface_variant = 2131100412;
        public static int primary = 2131100413;
        public static int primary_container = 2131100414;
        public static int surface = 2131100429;
        public static int white = 2131100438;

        private color() {}
    }

    public static final class drawable {
        public static int chat_bubble_received_bg = 2131230849;
        public static int chat_bubble_sent_bg = 2131230850;
        public static int chat_date_bg = 2131230851;
        public static int chat_input_bg = 2131230852;
        public static int circle_avatar_bg = 2131230853;
        public static int ic_blog = 2131230864;
        public static int ic_chat = 2131230871;
        public static int ic_dashboard = 2131230874;
        public static int ic_home = 2131230875;
        public static int ic_launcher_background = 2131230877;
        public static int ic_launcher_foreground = 2131230878;
        public static int ic_live = 2131230879;
        public static int ic_notification = 2131230887;
        public static int ic_offline = 2131230888;
        public static int ic_settings = 2131230890;
        public static int ic_splash = 2131230891;
        public static int progress_drawable = 2131230966;

        private drawable() {}
    }

    /**
     * progressBar and progress_bar are two different ids, and so are swipeRefresh and
     * swipe_refresh. Lookups must use the exact name the layout uses.
     */
    public static final class id {
        public static int action_voice_call = 2131296324;
        public static int answerButton = 2131296335;
        public static int attachButton = 2131296341;
        public static int avatarText = 2131296346;
        public static int bottom_nav = 2131296354;
        public static int btn_biometric = 2131296364;
        public static int btn_retry = 2131296365;
        public static int btn_set_pin = 2131296366;
        public static int btn_unlock = 2131296367;
        public static int callerText = 2131296371;
        public static int clearLogsButton = 2131296386;
        public static int contentText = 2131296400;
        public static int content_container = 2131296401;
        public static int dateText = 2131296412;
        public static int debugLoggingSwitch = 2131296414;
        public static int declineButton = 2131296417;
        public static int emptyText = 2131296453;
        public static int error_offline = 2131296458;
        public static int fragment_container = 2131296481;
        public static int full_screen_container = 2131296484;
        public static int imageContent = 2131296507;
        public static int inputContainer = 2131296512;
        public static int linkPreviewCard = 2131296528;
        public static int linkPreviewImage = 2131296529;
        public static int linkPreviewTitle = 2131296530;
        public static int linkPreviewUrl = 2131296531;
        public static int lock_subtitle = 2131296534;
        public static int messageInput = 2131296562;
        public static int nameText = 2131296596;
        public static int nav_chat = 2131296597;
        public static int nav_dashboard = 2131296598;
        public static int nav_home = 2131296599;
        public static int nav_live = 2131296600;
        public static int nav_settings = 2131296601;
        public static int overlayAnswerButton = 2131296639;
        public static int overlayCallerText = 2131296640;
        public static int overlayDeclineButton = 2131296641;
        public static int overlayPermissionSwitch = 2131296642;
        public static int overlayRoot = 2131296643;
        public static int overlaySettingsButton = 2131296644;
        public static int overlayStatusText = 2131296645;
        public static int pin_input = 2131296659;
        public static int previewText = 2131296664;
        public static int progressBar = 2131296665;
        public static int progress_bar = 2131296666;
        public static int recyclerView = 2131296672;
        public static int root_layout = 2131296679;
        public static int sendButton = 2131296705;
        public static int senderText = 2131296706;
        public static int shareLogsButton = 2131296707;
        public static int subtitleText = 2131296746;
        public static int swipeRefresh = 2131296748;
        public static int swipe_refresh = 2131296749;
        public static int timeText = 2131296781;
        public static int toolbar = 2131296786;
        public static int viewLogsButton = 2131296807;
        public static int voiceCallAnswerButton = 2131296816;
        public static int voiceCallBar = 2131296817;
        public static int voiceCallDeclineButton = 2131296818;
        public static int voiceCallHangupButton = 2131296819;
        public static int voiceCallMuteButton = 2131296820;
        public static int voiceCallSpeakerButton = 2131296821;
        public static int voiceCallStatus = 2131296822;
        public static int web_view = 2131296823;

        private id() {}
    }

    public static final class layout {
        public static int activity_incoming_call = 2131492892;
        public static int activity_lock = 2131492893;
        public static int activity_main = 2131492894;
        public static int error_offline = 2131492913;
        public static int fragment_chat = 2131492915;
        public static int fragment_chat_list = 2131492916;
        public static int fragment_settings = 2131492917;
        public static int item_chat_list = 2131492920;
        public static int item_message_date = 2131492921;
        public static int item_message_received = 2131492922;
        public static int item_message_sent = 2131492923;
        public static int overlay_incoming_call = 2131492981;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;
        public static int chat_toolbar = 2131623937;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class raw {
        public static int study9_cert = 2131820544;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int chat_title = 2131886126;
        public static int check_connection = 2131886127;
        public static int nav_blog = 2131886253;
        public static int nav_chat = 2131886254;
        public static int nav_dashboard = 2131886255;
        public static int nav_home = 2131886256;
        public static int nav_live = 2131886257;
        public static int nav_settings = 2131886258;
        public static int no_internet = 2131886259;
        public static int offline_icon = 2131886260;
        public static int permission_denied = 2131886266;
        public static int retry = 2131886267;
        public static int server_url = 2131886272;
        public static int settings_clear_logs = 2131886273;
        public static int settings_debug_logging = 2131886274;
        public static int settings_debug_logging_desc = 2131886275;
        public static int settings_overlay_disabled = 2131886276;
        public static int settings_overlay_enabled = 2131886277;
        public static int settings_overlay_open_settings = 2131886278;
        public static int settings_overlay_permission = 2131886279;
        public static int settings_overlay_permission_desc = 2131886280;
        public static int settings_share_logs = 2131886281;
        public static int settings_title = 2131886282;
        public static int settings_view_logs = 2131886283;
        public static int voice_call_answer = 2131886287;
        public static int voice_call_calling = 2131886288;
        public static int voice_call_connected = 2131886289;
        public static int voice_call_connecting = 2131886290;
        public static int voice_call_decline = 2131886291;
        public static int voice_call_end = 2131886292;
        public static int voice_call_in_progress = 2131886293;
        public static int voice_call_incoming = 2131886294;
        public static int voice_call_mic_required = 2131886295;
        public static int voice_call_mute = 2131886296;
        public static int voice_call_speaker = 2131886297;
        public static int voice_call_speaker_off = 2131886298;
        public static int voice_call_start = 2131886299;
        public static int voice_call_unmute = 2131886300;

        private string() {}
    }

    public static final class style {
        public static int Theme_Study9 = 2131952254;
        public static int Theme_Study9_Starting = 2131952255;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2132082688;
        public static int network_security_config = 2132082690;

        private xml() {}
    }
}
