/*
 * Pairs a signed contextual message transaction with the commit context it belongs to.
 */
package com.alnemex.android.core

data class NativeKnsCommitTransaction(
    val signed: NativeSignedContextualMessageTransaction,
    val context: NativeKnsCommitContext,
)
