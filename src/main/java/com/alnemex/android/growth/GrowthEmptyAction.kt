/*
 * Empty-state growth actions, each carrying a fixed wire-name string.
 */
package com.alnemex.android.growth

enum class GrowthEmptyAction(val wireName: String) {
    InviteFriend("inviteFriend"),
    SharePublicContact("sharePublicContact"),
    RecommendAlneMex("recommendAlneMex"),
    /**
     * The wire name ends in uppercase QR, unlike the constant name.
     */
    OpenLinkOrQr("openLinkOrQR"),
    Privacy("privacy")
}
