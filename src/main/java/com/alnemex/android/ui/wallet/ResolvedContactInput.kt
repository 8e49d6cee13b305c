/*
 * Carries an address string with an optional display-name hint, which may be null.
 */
package com.alnemex.android.ui.wallet

internal data class ResolvedContactInput(
    val address: String,
    val displayNameHint: String?
)
