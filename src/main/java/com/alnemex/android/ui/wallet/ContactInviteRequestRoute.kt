/*
 * The two routes a contact invite request can take: Fast and Chain.
 */
package com.alnemex.android.ui.wallet

internal enum class ContactInviteRequestRoute {
    Fast,
    Chain,
}
