package com.alnemex.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f080074;
        public static int kaspa_icon = 0x7f080075;
        public static int alnemex_activity_orb_renderthread = 0x7f080076;
        public static int alnemex_activity_orb_vector = 0x7f080077;
        public static int alnemex_brand_logo = 0x7f080078;
        public static int alnemex_splash_transparent_icon = 0x7f080079;
        public static int alnemex_wallpaper_stamp = 0x7f08007a;
        public static int kbeamwallpaper06large = 0x7f08007b;
        public static int kbeamwallpaper08large = 0x7f08007c;
        public static int kbeamwallpaper09large = 0x7f08007d;
        public static int kbeamwallpaper10large = 0x7f08007e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120002;
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }

    public static final class string {
        public static int app_lock_device_security_required_body = 0x7f0f001c;
        public static int app_lock_device_security_required_title = 0x7f0f001d;
        public static int app_lock_locked_body = 0x7f0f001e;
        public static int app_lock_locked_title = 0x7f0f001f;
        public static int app_lock_open_security_settings = 0x7f0f0020;
        public static int app_lock_prompt_subtitle = 0x7f0f0021;
        public static int app_lock_prompt_title = 0x7f0f0022;
        public static int app_lock_timeout_1_minute = 0x7f0f0023;
        public static int app_lock_timeout_30_seconds = 0x7f0f0024;
        public static int app_lock_timeout_5_minutes = 0x7f0f0025;
        public static int app_lock_timeout_description = 0x7f0f0026;
        public static int app_lock_timeout_immediate = 0x7f0f0027;
        public static int app_lock_timeout_title = 0x7f0f0028;
        public static int app_lock_unlock_action = 0x7f0f0029;
        public static int app_name = 0x7f0f002a;
        public static int common_always = 0x7f0f0050;
        public static int common_cancel = 0x7f0f0051;
        public static int common_close = 0x7f0f0052;
        public static int common_light = 0x7f0f0062;
        public static int common_medium = 0x7f0f0063;
        public static int common_off = 0x7f0f0064;
        public static int common_on = 0x7f0f0065;
        public static int common_strong = 0x7f0f0069;
        public static int device_protection_app_access = 0x7f0f0074;
        public static int device_protection_available_description = 0x7f0f0075;
        public static int device_protection_unavailable_description = 0x7f0f0076;
        public static int device_protection_wallet_functions = 0x7f0f0077;
        public static int google_api_key = 0x7f0f008e;
        public static int google_app_id = 0x7f0f008f;
        public static int google_crash_reporting_api_key = 0x7f0f0090;
        public static int google_storage_bucket = 0x7f0f0091;
        public static int gcm_defaultSenderId = 0x7f0f008a;
        public static int haptic_channel_chat = 0x7f0f0096;
        public static int haptic_channel_chat_description = 0x7f0f0097;
        public static int haptic_channel_general = 0x7f0f0098;
        public static int haptic_channel_general_description = 0x7f0f0099;
        public static int haptic_channel_send_button = 0x7f0f009a;
        public static int haptic_channel_send_button_description = 0x7f0f009b;
        public static int haptic_feedback_description = 0x7f0f009c;
        public static int haptic_summary_mixed = 0x7f0f009d;
        public static int alnemex_group_media_limit_5mb = 0x7f0f00a0;
        public static int notification_contact_request_received = 0x7f0f00de;
        public static int project_id = 0x7f0f00f8;
        public static int critical_push_banner_message = 0x7f0f006b;
        public static int critical_push_enable = 0x7f0f006c;
        public static int critical_push_open_settings = 0x7f0f006d;
        public static int critical_push_required_body = 0x7f0f006e;
        public static int critical_push_required_title = 0x7f0f006f;
        public static int critical_push_settings_summary = 0x7f0f0070;
        public static int push_recommended_body = 0x7f0f00f9;
        public static int push_recommended_open_settings = 0x7f0f00fa;
        public static int push_recommended_settings_summary = 0x7f0f00fb;
        public static int chat_issue_casia_payload_body = 0x7f0f0041;
        public static int chat_issue_casia_payload_title = 0x7f0f0042;
        public static int vision_intro_body = 0x7f0f0127;
        public static int vision_intro_later = 0x7f0f0128;
        public static int vision_intro_read = 0x7f0f0129;
        public static int vision_intro_title = 0x7f0f012a;
        public static int wallet_guarded_funding_ack_destination = 0x7f0f0137;
        public static int wallet_guarded_funding_ack_privacy = 0x7f0f0138;
        public static int wallet_guarded_funding_ack_timing = 0x7f0f0139;
        public static int wallet_guarded_funding_auth_notice = 0x7f0f013a;
        public static int wallet_guarded_funding_close_action = 0x7f0f013b;
        public static int wallet_guarded_funding_complete_body = 0x7f0f013c;
        public static int wallet_guarded_funding_complete_title = 0x7f0f013d;
        public static int wallet_guarded_funding_confirm_action = 0x7f0f013e;
        public static int wallet_guarded_funding_confirm_body = 0x7f0f013f;
        public static int wallet_guarded_funding_confirm_title = 0x7f0f0140;
        public static int wallet_guarded_funding_not_authorization = 0x7f0f0141;
        public static int wallet_guarded_funding_preview_badge = 0x7f0f0142;
        public static int wallet_guarded_funding_privacy_body = 0x7f0f0143;
        public static int wallet_guarded_funding_protection_label = 0x7f0f0144;
        public static int wallet_guarded_funding_recipient_label = 0x7f0f0145;
        public static int wallet_guarded_funding_review_action = 0x7f0f0146;
        public static int wallet_guarded_funding_review_intro = 0x7f0f0147;
        public static int wallet_guarded_funding_review_title = 0x7f0f0148;
        public static int wallet_guarded_funding_risk_body = 0x7f0f0149;
        public static int wallet_guarded_funding_risk_title = 0x7f0f014a;
        public static int wallet_guarded_funding_total_label = 0x7f0f014b;
        public static int vision_security_data_body = 0x7f0f012b;
        public static int vision_security_data_summary = 0x7f0f012c;
        public static int vision_security_data_title = 0x7f0f012d;
        public static int vision_security_header_subtitle = 0x7f0f012e;
        public static int vision_security_kaspa_body = 0x7f0f012f;
        public static int vision_security_kaspa_summary = 0x7f0f0130;
        public static int vision_security_kaspa_title = 0x7f0f0131;
        public static int vision_security_settings_summary = 0x7f0f0132;
        public static int vision_security_title = 0x7f0f0133;
        public static int vision_security_vision_body = 0x7f0f0134;
        public static int vision_security_vision_summary = 0x7f0f0135;
        public static int vision_security_vision_title = 0x7f0f0136;
        public static int chat_archive = 0x7f0f0032;
        public static int chat_attach_title = 0x7f0f0033;
        public static int chat_camera_and_media_open = 0x7f0f0034;
        public static int chat_camera_capture_photo = 0x7f0f0035;
        public static int chat_camera_capture_video = 0x7f0f0036;
        public static int chat_camera_description = 0x7f0f0037;
        public static int chat_camera_title = 0x7f0f0038;
        public static int chat_chat_archive = 0x7f0f0039;
        public static int chat_chat_archive_open = 0x7f0f003a;
        public static int chat_device_archive = 0x7f0f003b;
        public static int chat_device_archive_open = 0x7f0f003c;
        public static int chat_file = 0x7f0f003d;
        public static int chat_file_choose = 0x7f0f003e;
        public static int chat_handshake = 0x7f0f003f;
        public static int chat_handshake_send = 0x7f0f0040;
        public static int chat_issue_liquidity_body = 0x7f0f0043;
        public static int chat_issue_liquidity_title = 0x7f0f0044;
        public static int chat_message_beaming = 0x7f0f0045;
        public static int chat_message_placeholder = 0x7f0f0046;
        public static int chat_payment = 0x7f0f0047;
        public static int chat_payment_send = 0x7f0f0048;
        public static int chat_photo = 0x7f0f0049;
        public static int chat_photo_choose = 0x7f0f004a;
        public static int chat_send_liquidity_low = 0x7f0f004b;
        public static int chat_video = 0x7f0f004c;
        public static int chat_video_choose = 0x7f0f004d;
        public static int tab_chats = 0x7f0f011d;
        public static int tab_key = 0x7f0f011e;
        public static int tab_more = 0x7f0f011f;
        public static int tab_pos = 0x7f0f0120;
        public static int tab_profile = 0x7f0f0121;
        public static int tab_pulse = 0x7f0f0122;
        public static int tab_requests = 0x7f0f0123;
        public static int message_download_expired = 0x7f0f00da;
        public static int notification_contact_request_accepted = 0x7f0f00dd;
        public static int notification_contact_request_rejected = 0x7f0f00df;
        public static int notification_contact_request_retracted = 0x7f0f00e0;
        public static int notification_contact_request_updated = 0x7f0f00e1;
        public static int notification_group_default_name = 0x7f0f00e2;
        public static int notification_group_invite_named = 0x7f0f00e3;
        public static int notification_group_invite_title = 0x7f0f00e4;
        public static int notification_group_join_request_accepted = 0x7f0f00e5;
        public static int notification_group_join_request_accepted_named = 0x7f0f00e6;
        public static int notification_group_join_request_named = 0x7f0f00e7;
        public static int notification_group_join_request_rejected_named = 0x7f0f00e8;
        public static int notification_group_join_request_sent_named = 0x7f0f00e9;
        public static int notification_group_join_request_title = 0x7f0f00ea;
        public static int notification_group_member_joined_named = 0x7f0f00eb;
        public static int notification_group_public_join_accepted_named = 0x7f0f00ec;
        public static int notification_payment_received = 0x7f0f00ed;
        public static int notification_payment_received_amount = 0x7f0f00ee;
        public static int notification_preview_detailed_summary = 0x7f0f00ef;
        public static int notification_preview_hidden_summary = 0x7f0f00f0;
        public static int notification_preview_type_reaction_only = 0x7f0f00f1;
        public static int notification_preview_type_reaction_summary = 0x7f0f00f2;
        public static int notification_profile_avatar_changed = 0x7f0f00f3;
        public static int notification_vibration_always_summary = 0x7f0f00f4;
        public static int notification_vibration_off_summary = 0x7f0f00f5;
        public static int notification_vibration_outside_open_chat = 0x7f0f00f6;
        public static int notification_vibration_outside_open_chat_summary = 0x7f0f00f7;
        public static int read_receipts_off_summary = 0x7f0f00fe;
        public static int read_receipts_push_on_chain = 0x7f0f00ff;
        public static int read_receipts_push_on_chain_summary = 0x7f0f0100;
        public static int read_receipts_push_only = 0x7f0f0101;
        public static int read_receipts_push_only_summary = 0x7f0f0102;
        public static int group_attachment_upload_failed = 0x7f0f0092;
        public static int group_media_limit_10mb = 0x7f0f0093;
        public static int group_message_send_failed_generic = 0x7f0f0094;
        public static int group_message_too_large = 0x7f0f0095;
        public static int send_route_accessibility_chain = 0x7f0f0105;
        public static int send_route_accessibility_fast = 0x7f0f0106;
        public static int send_route_auto_description = 0x7f0f0107;
        public static int send_route_auto_title = 0x7f0f0108;
        public static int send_route_chain_description = 0x7f0f0109;
        public static int send_route_chain_title = 0x7f0f010a;
        public static int send_route_current_chain = 0x7f0f010b;
        public static int send_route_current_fast = 0x7f0f010c;
        public static int send_route_fast_description = 0x7f0f010d;
        public static int send_route_fast_title = 0x7f0f010e;
        public static int send_route_settings_body = 0x7f0f010f;
        public static int send_route_settings_summary_auto_chain = 0x7f0f0110;
        public static int send_route_settings_summary_auto_fast = 0x7f0f0111;
        public static int send_route_settings_summary_chain = 0x7f0f0112;
        public static int send_route_settings_summary_fast = 0x7f0f0113;
        public static int send_route_settings_title = 0x7f0f0114;
        public static int send_route_switch_to_fast = 0x7f0f0115;
        public static int send_route_title = 0x7f0f0116;
        private string() {}
    }

    public static final class style {
        public static int Theme_AlneMex = 0x7f10010f;
        public static int Theme_AlneMex_Pong = 0x7f100110;
        public static int Theme_AlneMex_Pong_Base = 0x7f100111;
        public static int Theme_AlneMex_SafeSendAuthentication = 0x7f100112;
        private style() {}
    }

    public static final class animator {
        public static int alnemex_activity_orb_rotation = 0x7f020006;
        private animator() {}
    }
}
