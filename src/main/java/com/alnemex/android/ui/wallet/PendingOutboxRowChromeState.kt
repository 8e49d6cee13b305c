/*
 * Holds the two display strings computed for one pending outbox row.
 */
package com.alnemex.android.ui.wallet

internal data class PendingOutboxRowChromeState(
    val statusText: String,
    val description: String,
)
