/*
 * Signed door-open envelope, plus the request and door ids it carries.
 */
package com.alnemex.android.door

data class DoorControlPreparedRequest(
    val requestId: String,
    val doorId: String,
    val envelope: DirectDoorControlEnvelope,
)
