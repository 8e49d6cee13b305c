package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun FastMessageRepository.deleteForMeHandoff(
    key: String,
    finalizationAuthority: FastLocalFinalizationAuthority,
    expectedFastMessage: FastMessageEntity,
    expectedAuthority: DirectChatLocalAuthorityToken,
    stablePeerAddress: String,
): Int {
    // A null provenance skips the check. Addresses are trimmed and lowercased with Locale.US
    // before being compared with the pinned wire addresses.
    val pinned = FastLocalFinalizationRuntime.messageOwnerProvenanceForDeletedMessage(key)
    if (pinned != null) {
        // A pinned provenance whose authority, sender or recipient differs from the row
        // selected for deletion blocks the delete.
        val senderAddress = expectedFastMessage.senderAddress.trim().lowercase(Locale.US)
        val recipientAddress = expectedFastMessage.receiverAddress.trim().lowercase(Locale.US)
        if (
            pinned.authority != finalizationAuthority ||
            pinned.wireSenderAddress != senderAddress ||
            pinned.wireRecipientAddress != recipientAddress
        ) {
            // -1 marks a provenance mismatch, which callers can tell apart from 0 for a missing
            // row.
            return -1
        }
    }
    // Last cancellation point: cancelling here still leaves both the row and the finalization
    // state untouched.
    currentCoroutineContext().ensureActive()

    // The preflight above stays cancellable. Once the fenced local mutation is entered,
    // cancellation must not split the row delete from the finalization-state cleanup.
    return withContext(NonCancellable) {
        deleteForMeFinalized(
            expectedAuthority,
            finalizationAuthority,
            key,
            expectedFastMessage,
            stablePeerAddress,
        )
    }
}
