/*
 * Classifies balance-source failures, maps each class to its stored string and decides which scan
 * status each failure is persisted with.
 */
package com.alnemex.android.wallet.balance

enum class WalletBalanceFailureClass(val persistedValue: String) {
    Transport("transport"),
    Timeout("timeout"),
    RateLimited("rate_limited"),
    MalformedResponse("malformed_response"),
    NetworkMismatch("network_mismatch"),
    SourceInconsistent("source_inconsistent"),
    LocalStorage("local_storage");

    val invalidatesSnapshot: Boolean
        get() = this == MalformedResponse ||
            this == NetworkMismatch ||
            this == SourceInconsistent

    fun isTransientSourceFailure(): Boolean =
        this == Transport || this == Timeout || this == RateLimited

    /**
     * Transient failures become Stale when a last good snapshot exists, else Failed.
     * Snapshot-invalidating classes become Invalid. LocalStorage is the only class in neither
     * group, so it throws.
     */
    fun persistedStatus(hasLastGoodSnapshot: Boolean): WalletBalanceScanStatus = when {
        isTransientSourceFailure() && hasLastGoodSnapshot -> WalletBalanceScanStatus.Stale
        isTransientSourceFailure() -> WalletBalanceScanStatus.Failed
        !invalidatesSnapshot -> throw WalletBalanceValidationException(
            this,
            "Local storage failures cannot be persisted reliably"
        )

        else -> WalletBalanceScanStatus.Invalid
    }

    companion object {
        /**
         * Unknown strings throw a storage exception. singleOrNull would also reject duplicates,
         * but every persisted value here is distinct.
         */
        fun fromPersistedValue(value: String): WalletBalanceFailureClass =
            entries.singleOrNull { it.persistedValue == value }
                ?: throw WalletBalanceStorageException("Unsupported persisted failure class")
    }
}
