/*
 * This is the outcome of obtaining a recovery key: either a usable key with a created flag, or
 * Unusable.
 */
package com.alnemex.android.growth

import javax.crypto.SecretKey

sealed interface DirectInviteRecoveryV3KeyCreation {
    class Available(
        val key: SecretKey,
        val created: Boolean,
    ) : DirectInviteRecoveryV3KeyCreation

    data object Unusable : DirectInviteRecoveryV3KeyCreation
}
