/*
 * Schedules the receipt retry drain worker and the fast receipt retry worker. Only the fast worker
 * is tied to the pin, through an owner authority built from the pin's token.
 */
package com.alnemex.android.push

import android.content.Context

import com.alnemex.android.fast.FastReceiptOwnerAuthority
import com.alnemex.android.fast.FastReceiptRetryWorker
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

private fun enqueueReceiptRetryWorkers(
    appContext: Context,
    pin: DirectChatLocalAuthorityOperationPin,
) {
    AlneMexReceiptRetryDrainWorker.enqueue(appContext)
    FastReceiptRetryWorker.enqueue(
        appContext,
        FastReceiptOwnerAuthority.from(pin.token),
    )
}
