/*
 * Always throws IllegalArgumentException; the Nothing return type lets callers use it inside
 * expressions.
 */
package com.alnemex.android.wallet.scheduled

internal fun invalidRecord(): Nothing = throw IllegalArgumentException("invalid scheduler record")
