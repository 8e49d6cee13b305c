package com.alnemex.android.ui.wallet

/**
 * displayNameHint is nullable, so an address can resolve without any suggested name.
 */
private data class ResolvedContactInput(
    val address: String,
    val displayNameHint: String?
)
