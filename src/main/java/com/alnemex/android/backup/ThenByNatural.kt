/*
 * Adds a tie-break so that strings ranked equal fall back to natural String order.
 */
package com.alnemex.android.backup

internal fun Comparator<String>.thenByNatural(): Comparator<String> = thenBy { it }
