/*
 * Bundles a pending contextual push hint with its route, resolved sender and wallet scope address.
 */
package com.alnemex.android.chat

internal data class DirectContextualPushAdmission(
    val pending: PendingDirectContextualPushHint,
    val pushRoute: DirectChatIdentityPushRoute,
    val resolvedSenderAddress: String,
    val walletScopeAddress: String,
)
