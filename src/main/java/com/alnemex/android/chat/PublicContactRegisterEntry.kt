/*
 * A public contact profile paired with its owner address, transaction id and nullable block time.
 */
package com.alnemex.android.chat

data class PublicContactRegisterEntry(
    val ownerAddress: String,
    val txId: String,
    val blockTime: Long?,
    val profile: PublicContactRegisterProfile
)
