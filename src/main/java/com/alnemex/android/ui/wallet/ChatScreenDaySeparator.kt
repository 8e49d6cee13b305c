/*
 * Private lambda turning a millisecond timestamp into day separator text through
 * formatDaySeparator.
 */
package com.alnemex.android.ui.wallet

private val ChatScreenDaySeparator = { timestampMs: Long -> formatDaySeparator(timestampMs) }
