package com.alnemex.android.fast

import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType

/**
 * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
 */
private const val defaultFastReferenceTtlMillis = 1_000L * 60L * 60L * 24L * 7L
private const val maxFastReferenceLocalPreviewLength = 4096

/**
 * Requires fast_ plus a lowercase-hex UUID in 8-4-4-4-12 groups; uppercase hex fails.
 */
internal val acceptedAttachmentFastMessageIdPattern = Regex(
  pattern = "^fast_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
)

internal val acceptedAttachmentFastDurableStatuses = setOf(
  FastMessageStatus.Sent.wireValue,
  FastMessageStatus.Delivered.wireValue,
  FastMessageStatus.Read.wireValue,
)

/**
 * Null when decoding fails or the address is a script hash; otherwise payload bytes become
 * lowercase hex, two digits each.
 */
internal fun publicKeyHexFromAddress(address: String): String? {
  val decoded = KaspaAddress.decode(address) ?: return null
  return when (decoded.type) {
    KaspaAddressType.PubKey,
    KaspaAddressType.PubKeyEcdsa,
    -> decoded.payload.joinToString(separator = "") { "%02x".format(it) }
    KaspaAddressType.ScriptHash -> null
  }
}

internal fun FastLocalFinalizationAuthority.toProcessOwnedExpectedOwner(): ProcessOwnedSendExpectedOwner =
  ProcessOwnedSendExpectedOwner(
    ownerAddress = ownerAddress,
    walletBindingHash = walletBindingHash,
    walletRevision = walletRevision,
  )
