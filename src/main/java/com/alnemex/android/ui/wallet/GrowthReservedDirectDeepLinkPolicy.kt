/*
 * Suppresses legacy resolution exactly when the raw link is a reserved-namespace candidate.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInviteLink

object GrowthReservedDirectDeepLinkPolicy {
    fun suppressLegacyResolution(raw: String?): Boolean =
        GrowthDirectInviteLink.isReservedNamespaceCandidate(raw)
}
