/*
 * Exception that signals a rejected candidate, with no message or cause.
 */
package com.alnemex.android.growth

/**
 * The private constructor leaves fail() as the only way to create and throw it.
 */
class DirectInviteRecoveryV3CandidateValidationRejected private constructor() : Exception() {
    companion object {
        /**
         * Declared as returning Nothing, so callers can use it as an expression.
         */
        fun fail(): Nothing = throw DirectInviteRecoveryV3CandidateValidationRejected()
    }
}
