/*
 * Private lambda mapping a millisecond timestamp to its local day key through localDayKey.
 */
package com.alnemex.android.ui.wallet

private val ChatScreenDayKey = { timestampMs: Long -> localDayKey(timestampMs) }
