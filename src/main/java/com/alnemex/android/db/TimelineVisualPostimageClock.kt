/*
 * Exposes wall-clock time in epoch milliseconds as a function value.
 */
package com.alnemex.android.db

internal val timelineVisualPostimageClock: () -> Long = System::currentTimeMillis
