/*
 * Internal lambda turning a millisecond timestamp into day separator text through
 * formatDaySeparator.
 */
package com.alnemex.android.ui.wallet

internal val TimelineDaySeparator = { timestampMs: Long -> formatDaySeparator(timestampMs) }
