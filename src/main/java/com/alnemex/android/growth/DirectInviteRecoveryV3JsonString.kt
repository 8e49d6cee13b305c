package com.alnemex.android.growth

/**
 * A JSON string, held as its decoded text. Only this module constructs one.
 */
data class DirectInviteRecoveryV3JsonString internal constructor(val value: String) : DirectInviteRecoveryV3JsonValue
