/*
 * Adapts the Play Install Referrer client to GrowthInstallReferrerConnection. start opens the
 * connection and forwards setup and disconnect callbacks to the listener, rawReferrer reads the
 * referrer string, and close ends the connection.
 */
package com.alnemex.android.growth

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

internal class GooglePlayGrowthInstallReferrerConnection(
    private val client: InstallReferrerClient,
) : GrowthInstallReferrerConnection {
    override fun start(listener: GrowthInstallReferrerConnectionListener) {
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // The response code is passed through unchanged, so the listener must check it.
                listener.onSetupFinished(responseCode)
            }

            override fun onInstallReferrerServiceDisconnected() {
                listener.onDisconnected()
            }
        })
    }

    /**
     * This needs a connection whose setup finished successfully, and it throws RemoteException if
     * the service call fails.
     */
    @Throws(RemoteException::class)
    override fun rawReferrer(): String = client.installReferrer.installReferrer

    override fun close() {
        client.endConnection()
    }
}
