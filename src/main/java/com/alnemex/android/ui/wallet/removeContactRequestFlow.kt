/*
 * Runs removeContactRequest on the IO dispatcher so the repository delete runs off the caller's
 * thread, and suspends until it finishes.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeContactRequestFlow(
    repository: ContactRequestRepository,
    request: ContactRequestEntity
) {
    withContext(Dispatchers.IO) {
        removeContactRequest(repository, request)
    }
}
