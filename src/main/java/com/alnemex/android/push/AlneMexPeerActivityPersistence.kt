/*
 * Storage contract for one timestamp per wallet-and-peer key; read returns a nullable value.
 */
package com.alnemex.android.push

interface AlneMexPeerActivityPersistence {
    fun read(key: AlneMexPeerActivityKey): Long?

    fun write(
        key: AlneMexPeerActivityKey,
        timestampMillis: Long,
    )
}
