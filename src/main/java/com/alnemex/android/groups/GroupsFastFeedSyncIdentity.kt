/*
 * Immutable value holding wallet, device id and signature strings, with an optional public key
 * that defaults to null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedSyncIdentity(
    val wallet: String,
    val deviceId: String,
    val signature: String,
    val publicKeyHex: String? = null
)
