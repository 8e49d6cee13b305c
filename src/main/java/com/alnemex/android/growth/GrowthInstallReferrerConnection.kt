/*
 * Abstracts a referrer connection: start it with a listener, read the raw referrer string, which
 * may throw RemoteException, then close it.
 */
package com.alnemex.android.growth

import android.os.RemoteException

interface GrowthInstallReferrerConnection {
    fun start(listener: GrowthInstallReferrerConnectionListener)

    @Throws(RemoteException::class)
    fun rawReferrer(): String

    fun close()
}
