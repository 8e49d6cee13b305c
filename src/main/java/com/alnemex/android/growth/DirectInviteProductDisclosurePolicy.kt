/*
 * Create and connect are each allowed exactly when the disclosure flag is true.
 */
package com.alnemex.android.growth

internal object DirectInviteProductDisclosurePolicy {
    fun allowsCreate(disclosureConfirmed: Boolean): Boolean = disclosureConfirmed

    fun allowsConnect(disclosureConfirmed: Boolean): Boolean = disclosureConfirmed
}
