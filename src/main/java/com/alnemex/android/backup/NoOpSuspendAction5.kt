/*
 * A suspending no-op that returns Unit at once and does no work.
 */
package com.alnemex.android.backup

internal suspend fun noOpSuspendAction5(): Unit = Unit
