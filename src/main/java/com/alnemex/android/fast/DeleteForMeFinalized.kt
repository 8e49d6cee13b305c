package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

internal suspend fun FastMessageRepository.deleteForMeFinalized(
    expectedAuthority: DirectChatLocalAuthorityToken,
    finalizationAuthority: FastLocalFinalizationAuthority,
    key: String,
    expectedFastMessage: FastMessageEntity,
    stablePeerAddress: String,
): Int {
    // The re-check and row delete run inside mutate against the captured authority token, so a row
    // changed since selection is never deleted here.
    val deleted = directChatAuthority.mutate(
        database,
        expectedAuthority,
        -1,
    ) {
        deleteForMeDeleted(key, expectedFastMessage, stablePeerAddress)
    }

    // The caller is inside withHandoffOperation for this message.
    // Finalization state is removed only after the row itself was deleted, then the
    // expected authority recorded for this message is dropped.
    if (deleted <= 0) return deleted

    val cleaned = FastLocalFinalizationRuntime.removeFinalizationStateForDeletedMessage(
        finalizationAuthority,
        key,
    )
    // A deleted row whose finalization state could not be removed throws instead of returning a
    // count.
    if (!cleaned) {
        throw IllegalStateException("Fast finalization delete cleanup failed")
    }
    // Only an entry still mapped to this token is dropped; a newer token for the key stays.
    synchronized(expectedAuthorityLock) {
        if (expectedAuthorityByMessageId[key] == expectedAuthority) {
            expectedAuthorityByMessageId.remove(key)
        }
    }
    return deleted
}
