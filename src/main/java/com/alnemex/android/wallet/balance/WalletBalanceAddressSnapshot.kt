/*
 * Models one address's balance scan result, combining the last good Sompi amounts with metadata
 * about its scan attempts and retries. The constructor rejects any combination of fields that
 * contradicts itself. The amounts, the derived values and the scan status must all agree with one
 * another. The two computed flags are read from the validated fields.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceAddressSnapshot(
    val walletRootId: String,
    val address: String,
    val totalSompi: SompiAmount?,
    val nonCoinbaseSompi: SompiAmount?,
    val coinbaseSompi: SompiAmount?,
    val utxoCount: Long,
    val snapshotHash: String?,
    val lastSuccessGeneration: Long?,
    val scanStatus: WalletBalanceScanStatus,
    val lastSuccessAtMillis: Long?,
    val lastAttemptAtMillis: Long,
    val nextRetryAtMillis: Long?,
    val failureClass: WalletBalanceFailureClass?,
    val revision: Long,
    val lastSourceId: String? = null,
) {
    /**
     * Checking totalSompi alone is enough because init requires the three amounts to be either all
     * present or all absent.
     */
    val hasLastGoodSnapshot: Boolean
        get() = totalSompi != null

    /**
     * Both Fresh and Stale are rejected in init without a good snapshot, so any snapshot included
     * in the overview always has amounts.
     */
    val isIncludedInOverview: Boolean
        get() = scanStatus == WalletBalanceScanStatus.Fresh ||
            scanStatus == WalletBalanceScanStatus.Stale

    init {
        validateWalletRootId(walletRootId)
        validateAddress(address)
        if (utxoCount < 0) malformed("UTXO count must be non-negative")
        if (lastAttemptAtMillis < 0) malformed("Last attempt time must be non-negative")
        // A null retry time means no retry is scheduled; a retry time equal to the attempt time is
        // allowed, but attempt 1000 with retry 999 is rejected.
        if (nextRetryAtMillis != null && nextRetryAtMillis < lastAttemptAtMillis) {
            malformed("Retry time must not predate the attempt")
        }
        if (revision < 1) malformed("Snapshot revision must be positive")
        validateSnapshotHash(snapshotHash)
        lastSourceId?.let(::validateSourceId)

        val amounts = listOf(totalSompi, nonCoinbaseSompi, coinbaseSompi)
        // For example, a set total with a null coinbase amount fails here.
        if (amounts.any { it == null } && amounts.any { it != null }) {
            malformed("Snapshot Sompi fields must be all present or all absent")
        }
        // Without amounts, utxoCount must be 0 and the hash, generation and success time must all
        // be null.
        if (hasLastGoodSnapshot) {
            if (lastSuccessGeneration == null || lastSuccessGeneration < 0) {
                malformed("A good snapshot requires a valid generation")
            }
            if (lastSuccessAtMillis == null || lastSuccessAtMillis < 0) {
                malformed("A good snapshot requires a valid success time")
            }
            // The requireNotNull calls cannot fail here, because the all-or-none check has already
            // passed. A non-coinbase amount of 70 and a coinbase amount of 30 require a total of
            // 100. A mismatch throws SourceInconsistent directly instead of going through
            // malformed.
            if (totalSompi != SompiAmount.checkedAdd(
                    requireNotNull(nonCoinbaseSompi).value,
                    requireNotNull(coinbaseSompi).value,
                    WalletBalanceFailureClass.SourceInconsistent,
                )
            ) {
                throw WalletBalanceValidationException(
                    WalletBalanceFailureClass.SourceInconsistent,
                    "Snapshot Sompi totals are inconsistent",
                )
            }
        } else if (
            utxoCount != 0L ||
            snapshotHash != null ||
            lastSuccessGeneration != null ||
            lastSuccessAtMillis != null
        ) {
            malformed("A snapshot without a successful result cannot retain derived values")
        }
        // Fresh needs a good snapshot with no failure and no retry. Stale needs a good snapshot
        // and a transient failure. Failed needs no snapshot and a transient failure. Invalid
        // accepts either snapshot state but needs an invalidating failure and no retry.
        when (scanStatus) {
            WalletBalanceScanStatus.Fresh -> {
                if (!hasLastGoodSnapshot || failureClass != null || nextRetryAtMillis != null) {
                    malformed("Fresh snapshot metadata is inconsistent")
                }
            }

            WalletBalanceScanStatus.Stale -> {
                if (!hasLastGoodSnapshot || failureClass?.isTransientSourceFailure() != true) {
                    malformed("Stale snapshot metadata is inconsistent")
                }
            }

            WalletBalanceScanStatus.Failed -> {
                if (hasLastGoodSnapshot || failureClass?.isTransientSourceFailure() != true) {
                    malformed("Failed snapshot metadata is inconsistent")
                }
            }

            WalletBalanceScanStatus.Invalid -> {
                if (failureClass?.invalidatesSnapshot != true || nextRetryAtMillis != null) {
                    malformed("Invalid snapshot metadata is inconsistent")
                }
            }
        }
    }
}
