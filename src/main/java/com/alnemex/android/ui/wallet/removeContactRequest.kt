/*
 * Deletes a contact request from the repository using only its requestKey and ignores the entity's
 * other fields.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository

suspend fun removeContactRequest(
    repository: ContactRequestRepository,
    request: ContactRequestEntity
) {
    repository.remove(request.requestKey)
}
