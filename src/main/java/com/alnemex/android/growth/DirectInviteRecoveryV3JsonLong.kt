/*
 * JSON integer leaf holding a Long that only module code can construct.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3JsonLong internal constructor(val value: Long) : DirectInviteRecoveryV3JsonValue
