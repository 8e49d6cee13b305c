/*
 * Computes SHA-256 digests, getting a new MessageDigest on each call so no digest state is shared.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

object GrowthRuntimeHash {
    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
