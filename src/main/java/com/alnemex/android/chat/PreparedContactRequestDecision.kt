/*
 * Bundles a contact request payload with the wallet, the chosen status and the response time in
 * milliseconds.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRequestStatus

data class PreparedContactRequestDecision(
    val payload: String,
    val wallet: StoredWallet,
    val status: ContactRequestStatus,
    val respondedAtMillis: Long,
)
