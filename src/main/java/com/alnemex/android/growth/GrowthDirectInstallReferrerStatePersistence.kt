/*
 * Holds one sealed envelope string; null means none stored, and false means the write failed.
 */
package com.alnemex.android.growth

/** Raw-envelope persistence abstraction. */
internal interface GrowthDirectInstallReferrerStatePersistence {
    fun read(): String?

    fun write(value: String): Boolean
}
