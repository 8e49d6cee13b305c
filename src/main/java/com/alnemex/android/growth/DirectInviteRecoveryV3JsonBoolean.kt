/*
 * JSON boolean leaf with value-based equality that only module code can construct.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3JsonBoolean internal constructor(val value: Boolean) : DirectInviteRecoveryV3JsonValue
