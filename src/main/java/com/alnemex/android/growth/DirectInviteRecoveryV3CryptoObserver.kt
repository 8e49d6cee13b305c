/*
 * Hooks called on seal and on open, and None ignores both.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3CryptoObserver {
    data object None : DirectInviteRecoveryV3CryptoObserver {
        override fun onSeal() = Unit
        override fun onOpen() = Unit
    }

    fun onSeal()
    fun onOpen()
}
