/*
 * Internal lambda mapping a millisecond timestamp to its local day key through localDayKey.
 */
package com.alnemex.android.ui.wallet

internal val TimelineDayKey = { timestampMs: Long -> localDayKey(timestampMs) }
