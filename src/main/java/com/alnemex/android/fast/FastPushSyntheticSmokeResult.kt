/*
 * Pairs the smoke run's registration key with the id, target count and dedupe flag of its send.
 */
package com.alnemex.android.fast

data class FastPushSyntheticSmokeResult(
    val registrationKey: String,
    val fastMessageId: String,
    val targetCount: Int,
    val deduped: Boolean,
)
