package com.alnemex.android;

/**
 * The build's constants (what Android's Gradle plugin generates as BuildConfig). This build is the
 * debug variant, the one the unit tests run. Fast Push, the groups fast feed and invite links point
 * at this build's stand-ins (stubs/servers, hosts *.standin.local mapped to this machine by the run),
 * with the stand-ins' shared tokens; the relay URLs stay empty, so the code keeps its trial routes.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    public static final boolean DIRECT_CHAT_FOLD_ENABLED = false;

    // Read through AlneMexRuntimeBuildConfig.
    public static final boolean ALNEMEX_FAST_PUSH_ENABLED = true;
    public static final String ALNEMEX_FAST_PUSH_BASE_URL = "https://fast-push.standin.local";
    public static final String ALNEMEX_FAST_PUSH_SHARED_TOKEN = "standin-fast-push";
    public static final boolean ALNEMEX_GROUPS_V2_FAST_FEED_ENABLED = true;
    public static final boolean ALNEMEX_GROUPS_V2_PUBLIC_JOIN_CODES_ENABLED = true;
    public static final String ALNEMEX_GROUPS_FAST_FEED_BASE_URL = "https://groups-feed.standin.local";
    public static final String ALNEMEX_GROUPS_FAST_FEED_SHARED_TOKEN = "standin-groups-feed";
    public static final boolean ALNEMEX_CONTACT_INVITE_V2_ENABLED = true;
    public static final boolean ALNEMEX_INVITE_ENABLED = true;
    public static final String ALNEMEX_INVITE_LINKS_BASE_URL = "https://invite-links.standin.local";
    public static final String ALNEMEX_INVITE_LINKS_SHARED_TOKEN = "standin-invite-links";
    public static final String ALNEMEX_LOCKED_FEATURES = "";
    public static final String ALNEMEX_SUPPORT_ADDRESS = "";
    public static final boolean ALNEMEX_PROFILE_AVATAR_V2_RECEIVE_ENABLED = true;
    public static final boolean ALNEMEX_PROFILE_AVATAR_V2_ADVERTISE_ENABLED = true;
    public static final boolean ALNEMEX_PROFILE_AVATAR_V2_REQUEST_ENABLED = true;
    public static final boolean ALNEMEX_PROFILE_AVATAR_WALLPAPER_ENABLED = true;
    public static final String ALNEMEX_RELAY_BASE_URL = "";
    public static final String ALNEMEX_RELAY_BASE_URLS = "";
    public static final String ALNEMEX_RELAY_ENDPOINTS_JSON = "";
    public static final String ALNEMEX_RELAY_USERNAME = "";
    public static final String ALNEMEX_RELAY_PASSWORD = "";
    public static final int ALNEMEX_RELAY_RETENTION_DAYS = 7;

    // Wallet V2: every feature the app offers is built in; WalletV2FeatureFlags' dependency and
    // mainnet rules and the experimental activation (security/AlneMexPrivilegedWalletAuthorization)
    // decide what a wallet may use.
    public static final boolean KBEAMWALLET_ANDROID_V2_FOUNDATION_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_MAINNET_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PRIVATE_RECEIVE_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PAYMENT_REQUESTS_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_BALANCE_AGGREGATION_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PRIVACY_CLUSTERS_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PRIVATE_SEND_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_SAFE_SEND_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PAYMENT_LEDGER_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PAYMENT_VALUATION_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_PAYMENT_EXPORT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_COMMUNICATION_COMPARTMENT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_IDENTITY_ROTATION_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_KNS_IDENTITY_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_KNS_MEDIA_UPLOAD_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_TOCCATA_READ_ONLY_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_TOCCATA_CONTRACT_EXECUTION_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_RECIPIENT_LOCKED_PAYMENT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_SCHEDULED_PAYMENT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_ALLOWLIST_VAULT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_SAVINGS_TIMELOCK_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_INACTIVITY_VAULT_ENABLED = true;
    public static final boolean KBEAMWALLET_ANDROID_V2_AUTOMATION_WATCHTOWER_ENABLED = true;
    public static final String WALLET_V2_ALPHA_WALLET_ALLOWLIST = "";

    private BuildConfig() {}
}
