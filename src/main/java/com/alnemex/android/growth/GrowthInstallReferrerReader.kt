/*
 * Declares a single suspending attempt to read the install referrer.
 */
package com.alnemex.android.growth

interface GrowthInstallReferrerReader {
    suspend fun readOnce(): GrowthInstallReferrerReadResult
}
