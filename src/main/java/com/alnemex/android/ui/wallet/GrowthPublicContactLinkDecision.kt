/*
 * Choice between previewing an invite and sending a live one immediately.
 */
package com.alnemex.android.ui.wallet

enum class GrowthPublicContactLinkDecision {
    Preview,
    ImmediateLiveSend,
}
