/*
 * Holds nullable override slots for admission checks, wallet lookup, the authority controller and
 * transport, each null until set. The slots are @Volatile so a value assigned on one thread is
 * visible to others.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityController

internal object FastReceiptRetryWorkerTestHooks {
    @Volatile var pushWorkAllowed: (() -> Boolean)? = null
    @Volatile var loadActiveWalletAddress: (suspend () -> String?)? = null
    @Volatile var authorityController: DirectChatLocalAuthorityController? = null
    @Volatile var baseAdmissionAllowed: (suspend (PendingFastReceiptRetry) -> Boolean)? = null
    @Volatile var authoritativeAdmissionRevoked: (suspend (PendingFastReceiptRetry) -> Boolean)? = null
    @Volatile var transport: FastPushTransport? = null
    /**
     * Returns all six slots to null at once.
     */
    fun reset() { pushWorkAllowed = null; loadActiveWalletAddress = null; authorityController = null; baseAdmissionAllowed = null; authoritativeAdmissionRevoked = null; transport = null }
}
