/*
 * Raw single-string storage; write and clear report success as a Boolean.
 */
package com.alnemex.android.growth

interface GrowthPendingInvitePersistence {
    fun read(): String?

    fun write(value: String): Boolean

    fun clear(): Boolean
}
