/*
 * Pairs stored state columns with their state hash and record hash.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityStateEntity(
    val columns: InactivityStateColumns,
    val stateHash: String,
    val recordHash: String,
)
