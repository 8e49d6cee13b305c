/*
 * Outcome of reading one hash: nothing stored, the read failed, or a stored revision.
 */
package com.alnemex.android.wallet

sealed interface WalletRevisionRead {
    data object Absent : WalletRevisionRead

    data object Unavailable : WalletRevisionRead

    data class Present(val revision: Long) : WalletRevisionRead
}
