/*
 * Exposes System.currentTimeMillis as a () -> Long function value.
 */
package com.alnemex.android.wallet.kns

internal val currentTimeMillisClock: () -> Long = System::currentTimeMillis
