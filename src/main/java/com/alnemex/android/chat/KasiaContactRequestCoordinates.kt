/*
 * Holds the requester and target addresses of one contact request, with its direction and status.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestStatus

data class KasiaContactRequestCoordinates(
    val requesterAddress: String,
    val targetAddress: String,
    val direction: ContactRequestDirection,
    val status: ContactRequestStatus
)
