/*
 * Asks the repository for the current actionable form of a contact request and returns it, or null
 * if there is none.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository

suspend fun loadActionableRequest(
    repository: ContactRequestRepository,
    request: ContactRequestEntity
): ContactRequestEntity? {
    return repository.authoritativeActionRequest(request)
}
