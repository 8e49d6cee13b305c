package com.alnemex.android.chat

object Phil79GroupTranslationGate {
    /**
     * Delegates entirely to AlneMexTranslationAuthorization with the same arguments.
     */
    fun canUse(walletAddress: String?, knsDomain: String? = null): Boolean =
        AlneMexTranslationAuthorization.canUse(walletAddress, knsDomain)
}
