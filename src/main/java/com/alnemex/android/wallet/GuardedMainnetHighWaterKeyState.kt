/*
 * Three key lookup outcomes: an available SecretKey, no key, or an unusable key.
 */
package com.alnemex.android.wallet

import javax.crypto.SecretKey

sealed interface GuardedMainnetHighWaterKeyState {
    data class Available(val key: SecretKey) : GuardedMainnetHighWaterKeyState
    data object Absent : GuardedMainnetHighWaterKeyState
    data object Unusable : GuardedMainnetHighWaterKeyState
}
