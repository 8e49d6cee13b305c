/*
 * Lists each text slot on the contact profile hub and its profile editing screens, each tied to a
 * string id that serves as the key in exported fixtures. ContactProfileHubCopy maps these
 * constants to translated strings and, through valuesByFixtureId, re-keys them by the ids declared
 * here.
 */
package com.alnemex.android.i18n

/**
 * Constant names and fixture ids are independent: renaming a constant leaves exports unchanged,
 * while editing a fixtureId changes the key that consumers of valuesByFixtureId see. The ids do
 * not always mirror the names; for instance ExistingTitle is "contacts_hub_has_alnemex_title" and
 * ShareBadge is "contacts_hub_distribute_badge", so search by id, not by name. Each fixtureId must
 * stay unique, because valuesByFixtureId builds its map with associate and a repeated id would
 * keep only the last value.
 */
enum class ContactProfileHubTextKey(val fixtureId: String) {
    ProfileEditTitle("contacts_hub_profile_edit_title"),
    ProfileAvatarAction("contacts_hub_profile_edit_avatar_action"),
    ProfileNameLabel("contacts_hub_profile_edit_name_label"),
    ProfileNameHelp("contacts_hub_profile_edit_name_help"),
    ProfileEditCancel("contacts_hub_profile_edit_cancel"),
    ProfileEditSave("contacts_hub_profile_edit_save"),
    ProfileEmojiAction("contacts_hub_profile_edit_emoji_action"),
    ProfilePhotoAction("contacts_hub_profile_edit_photo_action"),
    ProfileRemoveAvatar("contacts_hub_profile_edit_remove_avatar"),
    ProfileNameRequired("contacts_hub_profile_edit_name_required"),
    ProfileNameTooLong("contacts_hub_profile_edit_name_too_long"),
    ProfileSaving("contacts_hub_profile_edit_saving"),
    ProfileEditAccessibility("contacts_hub_profile_edit_accessibility"),
    ReceiveKas("contacts_hub_profile_receive"),
    ScanQr("contacts_hub_profile_scan"),
    ScannerHelp("contacts_hub_profile_scanner_help"),
    HubTitle("contacts_hub_title"),
    HubSubtitle("contacts_hub_profile_subtitle"),
    /**
     * Read by ContactProfileHubCopy.identityLine, which joins it with the trimmed name and drops
     * whichever part is empty, so this text may be empty.
     */
    IdentityPrefix("contacts_hub_identity_prefix"),
    DecisionQuestion("contacts_hub_situation_question"),
    ExistingTitle("contacts_hub_has_alnemex_title"),
    ExistingSummary("contacts_hub_has_alnemex_body"),
    NewTitle("contacts_hub_no_alnemex_title"),
    NewSummary("contacts_hub_no_alnemex_body"),
    MoreOption("contacts_hub_more_option"),
    AddressTitle("contacts_hub_address_option_title"),
    AddressSummary("contacts_hub_address_option_body"),
    ConnectTitle("contacts_hub_connect_method_title"),
    InstantBadge("contacts_hub_instant_badge"),
    ValidityBadge("contacts_hub_valid_fifteen_minutes_badge"),
    InstantTitle("contacts_hub_instant_title"),
    InstantBody("contacts_hub_instant_body"),
    InstantQr("contacts_hub_instant_code"),
    InstantLink("contacts_hub_instant_link"),
    InstantQrAccessibility("contacts_hub_instant_code_accessibility"),
    InstantLinkAccessibility("contacts_hub_instant_link_accessibility"),
    LaterBadge("contacts_hub_later_badge"),
    DistanceBadge("contacts_hub_distance_badge"),
    ShareBadge("contacts_hub_distribute_badge"),
    RequestsTitle("contacts_hub_public_title"),
    RequestsBody("contacts_hub_public_body"),
    PublicQr("contacts_hub_public_code"),
    PublicLink("contacts_hub_public_link"),
    PublicQrAccessibility("contacts_hub_public_code_accessibility"),
    PublicLinkAccessibility("contacts_hub_public_link_accessibility"),
    ContactFeatureUnavailable("contacts_hub_contact_feature_unavailable"),
    Preparing("contacts_hub_preparing"),
    LinkFailed("contacts_hub_link_failed"),
    PersonalTitle("contacts_hub_personal_title"),
    /**
     * Its fixture id, like that of AddressVerified, ends in "_format". Where the text holds format
     * placeholders, read it through ContactProfileHubCopy.format so the arguments are filled using
     * the copy's locale.
     */
    PersonalHeadline("contacts_hub_personal_headline_format"),
    PersonalBody("contacts_hub_personal_body"),
    PersonalAction("contacts_hub_personal_create"),
    PersonalUnavailable("contacts_hub_personal_unavailable"),
    RecommendTitle("contacts_hub_recommend_title"),
    RecommendBody("contacts_hub_recommend_body"),
    RecommendAction("contacts_hub_recommend_action"),
    AddressBadge("contacts_hub_address_badge"),
    AddressBody("contacts_hub_address_body"),
    AddressInput("contacts_hub_address_input"),
    AddressScan("contacts_hub_address_scan"),
    AddressCheck("contacts_hub_address_check"),
    AddressChecking("contacts_hub_address_checking"),
    AddressSave("contacts_hub_address_save"),
    AddressSaving("contacts_hub_address_saving"),
    AddressVerified("contacts_hub_address_verified_format"),
    AddressInvalid("contacts_hub_address_invalid"),
    AddressSavedStatus("contacts_hub_address_saved_status"),
    Close("contacts_hub_close"),
    OnboardingTitle("contacts_hub_onboarding_title"),
    OnboardingBody("contacts_hub_onboarding_body"),
    AddressLabel("contacts_hub_address_label"),
    CtaCheckAddress("contacts_hub_cta_check_address"),
    CtaScanQr("contacts_hub_cta_scan_qr"),
    CtaSendRequest("contacts_hub_cta_send_request"),
    CtaSave("contacts_hub_cta_save"),
}
