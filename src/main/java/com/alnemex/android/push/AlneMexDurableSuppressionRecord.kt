package com.alnemex.android.push

/** One durable suppression record keyed by lowercase hex SHA-256 scope and group hashes. */
data class AlneMexDurableSuppressionRecord(
    val scopeHash: String,
    val groupHash: String,
    val rank: Int,
    val untilMillis: Long,
) {
    init {
        // Both hashes must be exactly 64 lowercase hex characters, so uppercase hex is rejected
        // here.
        require(Regex("[0-9a-f]{64}").matches(scopeHash))
        require(Regex("[0-9a-f]{64}").matches(groupHash))
        require(rank >= 0)
        require(untilMillis > 0L)
    }
}
