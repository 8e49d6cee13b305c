/*
 * Holds an address string and an optional display-name hint, which may be null.
 */
package com.alnemex.android.ui.wallet

internal data class ResolvedManualContactAddress(
    val address: String,
    val displayNameHint: String?
)
