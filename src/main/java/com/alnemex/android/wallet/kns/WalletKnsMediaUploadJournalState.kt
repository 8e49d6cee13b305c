/*
 * Enumerates the journal lifecycle states, each paired with the camelCase string used when it is
 * stored.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsMediaUploadJournalState(val storageValue: String) {
    Staged("staged"),
    Authorized("authorized"),
    Uploading("uploading"),
    UploadAccepted("uploadAccepted"),
    ChainPending("chainPending"),
    Completed("completed"),
    Cancelled("cancelled"),
    UnknownOutcome("unknownOutcome"),
    ;

    companion object {
        /**
         * Does an exact, case-sensitive match over all entries; an unknown string such as "Staged"
         * throws a codec exception instead of returning null.
         */
        fun fromStorageValue(value: String): WalletKnsMediaUploadJournalState =
            entries.firstOrNull { it.storageValue == value }
                ?: throw WalletKnsMediaUploadJournalCodecException()
    }
}
