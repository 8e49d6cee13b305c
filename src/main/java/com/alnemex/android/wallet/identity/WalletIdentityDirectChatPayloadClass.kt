/*
 * Lists the direct-chat payload kinds with their wire strings. The routing policy allows recipient
 * rotation only for UserMessage and allows outbound rotation for none of them.
 */
package com.alnemex.android.wallet.identity

internal enum class WalletIdentityDirectChatPayloadClass(val wireValue: String) {
    UserMessage("user_message"),
    Reaction("reaction"),
    Payment("payment"),
    Handshake("handshake"),
    ContactControl("contact_control"),
    Receipt("receipt"),
    Delete("delete"),
    Group("group"),
    Profile("profile"),
    OtherControl("other_control"),
}
