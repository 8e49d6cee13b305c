/*
 * Admits a scan as contact-only input only when the dispatcher classed it as ContactAddress or
 * Unknown and the deep link router finds no target for it. The extracted address, or otherwise the
 * raw text, then goes to the admission policy.
 */
package com.alnemex.android.qr

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.deeplink.AlneMexDeepLinkRouter
import com.alnemex.android.deeplink.AlneMexDeepLinkTarget

internal object ContactAddressOnlyQrFallbackPolicy {
    /**
     * Callers that have already dispatched raw can pass that result in to avoid dispatching again.
     */
    fun acceptedInput(
        raw: String,
        expectedNetwork: CoreNetwork,
        dispatched: AlneMexQrCodeScanResult = AlneMexQrCodeDispatcher.dispatch(raw),
    ): String? {
        if (
            dispatched !is AlneMexQrCodeScanResult.ContactAddress &&
            dispatched !is AlneMexQrCodeScanResult.Unknown
        ) {
            return null
        }
        // Unknown scans that still route as a deep link are refused.
        if (AlneMexDeepLinkRouter.route(raw) !is AlneMexDeepLinkTarget.None) {
            return null
        }

        // A link whose query carries the address is admitted by the address the dispatcher took
        // from it.
        val candidate = (dispatched as? AlneMexQrCodeScanResult.ContactAddress)?.address ?: raw
        // The admission policy does its own trimming, so raw is passed untrimmed.
        return ContactAddressOnlyQrAdmissionPolicy.acceptedInput(candidate, expectedNetwork)
    }
}
