/*
 * Shared pending-reveal encoding helpers: a two-way mapping between WalletKnsPendingRevealState
 * and its stored string, and writers for length-prefixed strings capped at 384 KiB.
 */
package com.alnemex.android.wallet.kns

import java.io.DataOutputStream

private const val MaximumPendingRevealEncryptedPayloadBytes: Int = 384 * 1_024

internal val WalletKnsPendingRevealState.storageValue: String
    get() = when (this) {
        WalletKnsPendingRevealState.Staged -> "staged"
        WalletKnsPendingRevealState.CommitAccepted -> "commit_accepted"
        WalletKnsPendingRevealState.Resuming -> "resuming"
    }

/**
 * This is the inverse of storageValue, and any unrecognised string throws the codec exception.
 */
internal fun pendingRevealState(value: String): WalletKnsPendingRevealState = when (value) {
    WalletKnsPendingRevealState.Staged.storageValue -> WalletKnsPendingRevealState.Staged
    WalletKnsPendingRevealState.CommitAccepted.storageValue -> WalletKnsPendingRevealState.CommitAccepted
    WalletKnsPendingRevealState.Resuming.storageValue -> WalletKnsPendingRevealState.Resuming
    else -> throw WalletKnsPendingRevealCodecException()
}

internal fun DataOutputStream.writeBoundedString(value: String) {
    val bytes = value.encodeToByteArray()
    // The cap counts UTF-8 bytes, not characters; for example, 1,000 two-byte characters count as
    // 2,000.
    if (bytes.size > MaximumPendingRevealEncryptedPayloadBytes) {
        throw WalletKnsPendingRevealCodecException()
    }
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataOutputStream.writeNullableBoundedString(value: String?) {
    // A presence flag comes before the value, so null can be told apart from any string.
    writeBoolean(value != null)
    if (value != null) writeBoundedString(value)
}
