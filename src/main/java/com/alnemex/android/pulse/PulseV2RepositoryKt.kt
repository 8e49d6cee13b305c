/*
 * Clamps a requested feed limit into 1..500; for example, 0 becomes 1 and 800 becomes 500.
 */
@file:JvmName("PulseV2RepositoryKt")

package com.alnemex.android.pulse

internal fun Int.coerceForPulseV2FeedLimit(): Int = minOf(maxOf(this, 1), 500)
