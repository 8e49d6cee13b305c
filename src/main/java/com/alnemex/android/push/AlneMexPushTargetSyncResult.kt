/*
 * Carries the outcome of a push target sync and its attempt count.
 */
package com.alnemex.android.push

data class AlneMexPushTargetSyncResult(
    val changed: Int,
    val resolved: Boolean,
    val attempts: Int,
)
