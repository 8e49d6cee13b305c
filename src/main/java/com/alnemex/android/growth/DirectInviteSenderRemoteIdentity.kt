/*
 * Pairs a remote record id with its slug as one value.
 */
package com.alnemex.android.growth

internal data class DirectInviteSenderRemoteIdentity(
    val recordId: String,
    val slug: String,
)
