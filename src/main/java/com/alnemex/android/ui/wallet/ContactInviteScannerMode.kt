/*
 * The two contact invite scanner modes: Universal and AddressOnly.
 */
package com.alnemex.android.ui.wallet

internal enum class ContactInviteScannerMode {
    Universal,
    AddressOnly,
}
