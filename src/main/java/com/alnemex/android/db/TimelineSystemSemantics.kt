/*
 * File-private system event record with a required kind and a nullable id, group name, addresses
 * and message.
 */
package com.alnemex.android.db

private data class TimelineSystemSemantics(
    val eventKind: String,
    val eventId: String?,
    val groupName: String?,
    val actorAddress: String?,
    val targetAddress: String?,
    val message: String?,
)
