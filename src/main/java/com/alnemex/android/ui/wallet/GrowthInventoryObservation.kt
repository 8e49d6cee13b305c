/*
 * Wraps a value with a readiness flag; covariant in T.
 */
package com.alnemex.android.ui.wallet

data class GrowthInventoryObservation<out T>(
    val value: T,
    val ready: Boolean,
)
