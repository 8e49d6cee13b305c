/*
 * Value holding a peer address, wallet scope, owner tag and contact creation millis.
 */
package com.alnemex.android.push

data class DirectAuxiliaryConnectedContactAuthority(
    val peerAddress: String,
    val walletScope: String,
    val exactOwnerTag: String,
    val contactCreatedAtMillis: Long,
)
