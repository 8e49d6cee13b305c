/*
 * Sleeps until just past a claim's lease, then refreshes the inbox and removes its own timer
 * entry.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.delay

internal suspend fun scheduleLeaseReconciliationJob(claimExpiresAtMillis: Long, requestId: Long) {
    // For example, an expiry of 5,000 at now 4,000 waits 1,001 ms, while an expiry already past
    // waits 1 ms.
    val delayMillis = (claimExpiresAtMillis - System.currentTimeMillis() + 1L).coerceAtLeast(1L)
    delay(delayMillis)
    ContactInviteDeepLinkInbox.refreshFromStore()
    ContactInviteDeepLinkInbox.leaseReconciliationJobs.remove(requestId)
}
