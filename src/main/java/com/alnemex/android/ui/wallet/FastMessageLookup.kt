/*
 * Binds a repository to one fast message id, so a suspending call fetches that entity or null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.fast.FastMessageRepository

private class FastMessageLookup(
    private val repository: FastMessageRepository,
    private val fastMessageId: String
) {
    suspend operator fun invoke(): FastMessageEntity? {
        return repository.getByFastMessageId(fastMessageId)
    }
}
