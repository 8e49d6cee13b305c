/*
 * Holds the process-wide node settings; update stores only normalized values, and @Volatile
 * publishes them across threads.
 */
package com.alnemex.android.wallet

object KaspaNodeRuntimeSettings {
    @Volatile
    private var settings = KaspaNodeClientSettings()

    fun current(): KaspaNodeClientSettings = settings

    fun update(value: KaspaNodeClientSettings) {
        settings = value.normalized
    }
}
