/*
 * Describes one lifecycle operation on a vault. It is tied to the revision and state hash it
 * expects and to the outpoint it consumes. validate() checks field formats and the timing rules
 * that depend on status.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleIntent(
    val walletRootId: String,
    val vaultId: String,
    val intentId: String,
    val operation: VaultLifecycleOperation,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val consumedOutpoint: VaultLifecycleOutpoint,
    val transactionId: String,
    val status: VaultLifecycleIntentStatus,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val resolvedAtMillis: Long?
) {
    fun validate() {
        requireVaultIdentifier(walletRootId)
        requireVaultIdentifier(vaultId)
        requireVaultIdentifier(intentId)
        require(expectedRevision > 0L)
        requireVaultHash(expectedStateHash)
        consumedOutpoint.validate()
        requireVaultHash(transactionId)
        require(createdAtMillis >= 0L)
        require(expiresAtMillis >= createdAtMillis)
        requireNonNegative(resolvedAtMillis)
        // A pending intent has no resolution time, and any other status needs one no earlier than
        // creation.
        if (status == VaultLifecycleIntentStatus.Pending) {
            require(resolvedAtMillis == null)
        } else {
            require(resolvedAtMillis != null && resolvedAtMillis >= createdAtMillis)
        }
        // An expired intent must resolve at or after expiry: created 1000, expires 5000, resolved
        // 4000 fails.
        if (status == VaultLifecycleIntentStatus.Expired) {
            require(requireNotNull(resolvedAtMillis) >= expiresAtMillis)
        }
    }
}
