/*
 * Holds automatic backup configuration, run timestamps and history, and the defaults leave backups
 * off.
 */
package com.alnemex.android.backup

data class AlneMexAutoBackupSettings(
    val enabled: Boolean = false,
    val intervalHours: Long = 24,
    val maxSnapshots: Int = 7,
    val includeOriginalMedia: Boolean = true,
    val enabledAtMillis: Long? = null,
    val nextPlannedRunAtMillis: Long? = null,
    val lastSuccessAtMillis: Long? = null,
    val lastFailureAtMillis: Long? = null,
    val lastMessage: String? = null,
    val history: List<AlneMexBackupHistoryEntry> = emptyList(),
) {
    /**
     * Floors the interval at 24 hours, so 6 becomes 24 and 48 stays 48.
     */
    val normalizedIntervalHours: Long
        get() = intervalHours.coerceAtLeast(24L)
}
