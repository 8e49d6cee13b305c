/*
 * Puts SHA-256 hashing behind a single-method interface so an implementation can be substituted.
 */
package com.alnemex.android.wallet.send

import java.security.MessageDigest

fun interface WalletPrivateSendSha256 {
    fun digest(bytes: ByteArray): ByteArray

    companion object {
        /**
         * Gets a new MessageDigest on each call, so no digest state carries over between calls.
         */
        fun jvm(): WalletPrivateSendSha256 =
            WalletPrivateSendSha256 { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes)
            }
    }
}
