/*
 * Holds the descriptive, key and epoch fields of a public default group, with its latest sequence
 * number and member count hint, as an immutable value.
 */
package com.alnemex.android.groups

data class GroupsFastFeedPublicDefaultGroup(
    val groupId: String,
    val title: String,
    val ownerWallet: String,
    val ownerDomain: String?,
    val createdEventId: String,
    val createdAtMillis: Long,
    val epochId: String,
    val membershipVersion: Int,
    val epochKeyBase64Url: String,
    val defaultTransport: String,
    val admissionMode: String,
    val memberCountHint: Int,
    val latestSeq: Long
)
