/*
 * Classifies a message as status-only from its trimmed, lowercased payload type. Handshake types,
 * push and internal types, and indexer types other than payment all count as status-only.
 */
@file:JvmName("ChatLocalReadMarkerPolicyKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import java.util.Locale

internal fun MessageEntity.isStatusOnlyLocalReadMessage(): Boolean {
    val type = payloadType.trim().lowercase(Locale.US)
    // Lowercasing with Locale.US keeps these prefix checks independent of the device locale.
    if (type == "alnemex/handshake" || type == "alnemex/indexer-handshake") return true
    if (type.startsWith("alnemex/push-") || type.startsWith("alnemex/internal-")) return true
    // Every alnemex/indexer- type counts as status-only except alnemex/indexer-payment.
    return type.startsWith("alnemex/indexer-") && type != "alnemex/indexer-payment"
}
