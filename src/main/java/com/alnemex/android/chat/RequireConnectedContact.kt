/*
 * Returns the repository's lookup for contactId directly, so a null result reaches the caller
 * unchanged.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRepository

internal suspend fun requireConnectedContact(
    contactRepository: ContactRepository,
    contactId: String
): ContactEntity? = contactRepository.getContact(contactId)
