/*
 * Orders contextual routes by peer address, ignoring surrounding whitespace and letter case
 * through root-locale lowercasing.
 */
package com.alnemex.android.push

import java.util.Locale

internal class RegistrationSignaturePeerAddressComparator : Comparator<PushContextualRoute> {
    override fun compare(left: PushContextualRoute, right: PushContextualRoute): Int =
        compareValues(
            left.peerAddress.trim().lowercase(Locale.ROOT),
            right.peerAddress.trim().lowercase(Locale.ROOT),
        )
}
