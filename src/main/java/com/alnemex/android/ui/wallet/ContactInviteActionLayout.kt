/*
 * Names the two arrangements for contact invite actions: side by side or stacked.
 */
package com.alnemex.android.ui.wallet

internal enum class ContactInviteActionLayout {
    SideBySide,
    Stacked,
}
