package com.alnemex.android.growth

/** Seals and opens the stored state envelope. */
internal interface GrowthDirectInstallReferrerStateCryptor {
    /**
     * Any exception from either method becomes Unavailable in the store.
     */
    fun open(envelope: String): String

    fun seal(plainText: String): String
}
