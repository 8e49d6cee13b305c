/*
 * Decides whether translation may be used. While the gate is enabled, access is granted when the
 * privileged-wallet check permits the wallet for Translation, or when the KNS domain matches the
 * allowed one.
 */
package com.alnemex.android.chat

import com.alnemex.android.security.AlneMexPrivilegedWalletAuthorization
import com.alnemex.android.security.AlneMexPrivilegedWalletCapability

object AlneMexTranslationAuthorization {
    private const val allowedKnsDomain = "sample-owner.kas"

    fun canUse(
        walletAddress: String?,
        knsDomain: String? = null
    ): Boolean {
        if (!gateEnabled) return true

        // Trimming and lowercasing make " Sample-Owner.KAS " match. A null domain becomes empty
        // and only the wallet check can grant access.
        val normalizedKnsDomain = knsDomain?.trim()?.lowercase().orEmpty()
        return AlneMexPrivilegedWalletAuthorization.permits(
            capability = AlneMexPrivilegedWalletCapability.Translation,
            walletAddress = walletAddress
        ) || normalizedKnsDomain == allowedKnsDomain
    }

    val gateEnabled: Boolean
        get() = true
}
