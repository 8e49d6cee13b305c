/*
 * Process-wide holder of the current fee settings and the latest mempool size hint. Each is read
 * and replaced as a whole through a volatile field, and settings are normalized when written.
 */
package com.alnemex.android.wallet

object KaspaFeePolicyRuntimeSettings {
    @Volatile
    private var settings: KaspaFeePolicySettings = KaspaFeePolicySettings()

    @Volatile
    private var latestMempoolHint: KaspaMempoolSizeHint? = null

    fun current(): KaspaFeePolicySettings {
        return settings
    }

    fun update(value: KaspaFeePolicySettings) {
        settings = value.normalized
    }

    fun latestMempoolHint(): KaspaMempoolSizeHint? = latestMempoolHint

    fun cachedMempoolSize(nowMillis: Long = System.currentTimeMillis()): Long? {
        val hint = latestMempoolHint ?: return null
        // A hint older than 30 seconds counts as unknown.
        if (nowMillis - hint.updatedAtMillis > 30 * 1_000L) return null
        return hint.mempoolSize
    }

    fun updateMempoolSize(mempoolSize: Long, nowMillis: Long = System.currentTimeMillis()) {
        // A negative size is stored as 0.
        latestMempoolHint = KaspaMempoolSizeHint(
            mempoolSize = mempoolSize.coerceAtLeast(0L),
            updatedAtMillis = nowMillis
        )
    }
}
