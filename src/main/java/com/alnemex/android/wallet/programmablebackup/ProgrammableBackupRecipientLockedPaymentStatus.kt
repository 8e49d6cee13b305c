/*
 * Names the recipient-locked payment statuses, each paired with the string it is written as, and
 * parses such strings back.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupRecipientLockedPaymentStatus(val wireValue: String) {
    FUNDED("funded"),
    EXECUTE_SUBMISSION_UNKNOWN("execute_submission_unknown"),
    REFUND_SUBMISSION_UNKNOWN("refund_submission_unknown"),
    EXECUTED("executed"),
    REFUNDED("refunded"),
    SPENT_EXTERNALLY("spent_externally");

    companion object {
        /**
         * An unmatched string yields null instead of throwing.
         */
        fun fromWireValue(value: String): ProgrammableBackupRecipientLockedPaymentStatus? =
            entries.singleOrNull { it.wireValue == value }
    }
}
