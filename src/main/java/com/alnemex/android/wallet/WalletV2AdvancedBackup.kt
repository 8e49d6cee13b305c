/*
 * Bundles one wallet root's backup under a schema version: its id, its network as a plain String
 * rather than CoreNetwork, and separate ledger, valuation, identity, protection and recovery
 * sections.
 */
package com.alnemex.android.wallet

data class WalletV2AdvancedBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val paymentLedger: WalletV2PaymentLedgerBackup,
    val paymentValuation: WalletV2PaymentValuationBackup,
    val identityContinuity: WalletV2IdentityContinuityBackup,
    val programmableProtection: WalletV2ProgrammableProtectionBackup,
    val knsRecovery: WalletV2KnsRecoveryBackup,
)
