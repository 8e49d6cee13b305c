/*
 * Holds contract counts and protected sompi for one template kind; the internal constructor limits
 * creation to this module.
 */
package com.alnemex.android.wallet

data class WalletV2ProtectedFundsCategorySummary internal constructor(
    val kind: ProtectedFundsTemplateKind,
    val contractCount: Int,
    val activeContractCount: Int,
    val protectedSompi: ULong
)
