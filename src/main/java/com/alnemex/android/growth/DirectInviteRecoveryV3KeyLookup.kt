/*
 * This is the key lookup outcome: a usable key, no key at all, or a key that exists but is
 * unusable.
 */
package com.alnemex.android.growth

import javax.crypto.SecretKey

sealed interface DirectInviteRecoveryV3KeyLookup {
    class Available(val key: SecretKey) : DirectInviteRecoveryV3KeyLookup
    data object Absent : DirectInviteRecoveryV3KeyLookup
    data object Unusable : DirectInviteRecoveryV3KeyLookup
}
