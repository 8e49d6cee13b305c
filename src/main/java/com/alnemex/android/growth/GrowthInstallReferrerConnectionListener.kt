/*
 * Receives connection callbacks: an integer response code when setup finishes, and a notice on
 * disconnect.
 */
package com.alnemex.android.growth

interface GrowthInstallReferrerConnectionListener {
    fun onSetupFinished(responseCode: Int)

    fun onDisconnected()
}
