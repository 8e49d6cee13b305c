/*
 * Sealed root of the JSON value types, so a when over them can be exhaustive.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3JsonValue
