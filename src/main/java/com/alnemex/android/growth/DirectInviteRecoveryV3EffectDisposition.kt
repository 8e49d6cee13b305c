/*
 * Two effect dispositions, Completed and Retryable, with no other state.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3EffectDisposition { Completed, Retryable }
