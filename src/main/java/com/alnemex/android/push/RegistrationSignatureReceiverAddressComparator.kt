/*
 * Defers to a supplied primary ordering and breaks its ties by receiver address, trimmed and
 * lowercased in the root locale.
 */
package com.alnemex.android.push

import java.util.Locale

internal class RegistrationSignatureReceiverAddressComparator(
    private val primary: Comparator<PushContextualRoute>,
) : Comparator<PushContextualRoute> {
    override fun compare(left: PushContextualRoute, right: PushContextualRoute): Int {
        val primaryComparison = primary.compare(left, right)
        // Example: with the peer comparator as primary, peers " A " and "a" tie, so the receiver
        // addresses decide the order.
        if (primaryComparison != 0) return primaryComparison
        return compareValues(
            left.receiverAddress.trim().lowercase(Locale.ROOT),
            right.receiverAddress.trim().lowercase(Locale.ROOT),
        )
    }
}
