package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.Hashing
import java.util.Locale

/**
 * The direct conversation id of a peer: "peer_" plus the first 24 hex characters of the SHA-256
 * of the trimmed, lowercased address, the same id the ingestors derive.
 */
internal fun conversationIdForAddress(address: String): String =
    "peer_${Hashing.sha256Hex(address.trim().lowercase(Locale.US)).take(24)}"
