/*
 * Runs a claim's network call only when disclosure is confirmed; otherwise it returns null without
 * calling it.
 */
package com.alnemex.android.growth

internal object DirectInviteProductClaimDispatchPolicy {
    fun <T> dispatch(disclosureConfirmed: Boolean, networkCall: () -> T): T? {
        return if (DirectInviteProductDisclosurePolicy.allowsConnect(disclosureConfirmed)) {
            networkCall()
        } else {
            null
        }
    }
}
