/*
 * Ties each notification state to a wire string taken from a contact-request status, so Received
 * carries the Pending status value.
 */
package com.alnemex.android.push

import com.alnemex.android.db.ContactRequestStatus

enum class ContactRequestNotificationState(val wireValue: String) {
    Received(ContactRequestStatus.Pending.value),
    Accepted(ContactRequestStatus.Accepted.value),
    Rejected(ContactRequestStatus.Rejected.value),
    Retracted(ContactRequestStatus.Retracted.value),
}
