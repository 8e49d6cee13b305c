package com.alnemex.android.wallet

/**
 * An opened high-water database; artifactPresent tells whether its files existed before opening.
 */
internal class GuardedMainnetHighWaterOpenedDatabase(
    val database: GuardedMainnetHighWaterDatabase,
    val artifactPresent: Boolean,
)
