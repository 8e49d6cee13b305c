/*
 * Names three durability outcomes, keeping Ambiguous apart from Confirmed and Failed.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3DurabilityResult { Confirmed, Failed, Ambiguous }
