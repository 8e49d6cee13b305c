/*
 * Pairs a contact's state with its creation and last-update times in milliseconds.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityStoredContact(
    val state: WalletIdentityContactState,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
