/*
 * Pairs an indexer contextual message with its peer, direction and decryptability flag; the last
 * two fields default to null.
 */
package com.alnemex.android.chat

internal data class PreparedContextualMessage(
    val message: IndexerContextualMessage,
    val peerAddress: String,
    val direction: String,
    val requireDecryptable: Boolean,
    val learnedAliasSource: String? = null,
    val expectedRecipientAddress: String? = null,
)
