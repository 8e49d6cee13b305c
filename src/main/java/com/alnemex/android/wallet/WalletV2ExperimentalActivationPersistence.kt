/*
 * Stores one payload string per root tag. commit and rollback report success as a Boolean, and
 * rollback can take a null previous payload.
 */
package com.alnemex.android.wallet

interface WalletV2ExperimentalActivationPersistence {
    fun read(rootTag: String): String?
    fun commit(rootTag: String, payload: String): Boolean
    fun rollback(rootTag: String, previousPayload: String?): Boolean
}
