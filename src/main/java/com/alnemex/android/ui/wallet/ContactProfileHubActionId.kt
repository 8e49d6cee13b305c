package com.alnemex.android.ui.wallet

/**
 * actionId is independent of the constant name and sometimes differs, for example ChooseNewToAlneMex
 * is "choose_not_on_alnemex", so renaming a constant keeps its id.
 */
enum class ContactProfileHubActionId(val actionId: String) {
    EditProfile("profile_edit"),
    ReceiveKas("receive_kas"),
    ScanQr("scan_universal_qr"),
    ScannerHelp("scanner_help"),
    OpenHub("open_hub"),
    ChooseExistingAlneMex("choose_existing_alnemex"),
    ChooseNewToAlneMex("choose_not_on_alnemex"),
    ChooseAddressKns("choose_address_or_kns"),
    ShowLiveQr("instant_contact_code"),
    ShareLiveLink("instant_contact_link"),
    ShowPublicQr("public_contact_code"),
    SharePublicLink("public_contact_link"),
    CreatePersonalInvite("create_personal_invite"),
    RecommendAlneMex("recommend_alnemex"),
    EnterAddressKns("enter_address_or_kns"),
    ScanAddressQr("scan_address_qr"),
    CheckAddress("check_address"),
    SaveAddressOnly("save_address_only"),
}
