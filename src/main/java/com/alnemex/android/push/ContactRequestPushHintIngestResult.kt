/*
 * Holds a changed count and the affected requests; both are empty by default.
 */
package com.alnemex.android.push

import com.alnemex.android.db.ContactRequestEntity

data class ContactRequestPushHintIngestResult(
    val changedCount: Int = 0,
    val requests: List<ContactRequestEntity> = emptyList(),
)
