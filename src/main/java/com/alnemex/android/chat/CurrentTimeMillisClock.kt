/*
 * Supplies wall-clock time in epoch milliseconds as a function value.
 */
package com.alnemex.android.chat

internal val currentTimeMillisClock: () -> Long = System::currentTimeMillis
