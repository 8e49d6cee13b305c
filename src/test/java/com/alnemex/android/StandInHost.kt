package com.alnemex.android

import android.content.Context
import com.alnemex.android.wallet.KaspaNodeClientSettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import com.alnemex.standins.StandIns

/**
 * The host side of a run against the stand-ins (stubs/servers): starts them in this JVM and points
 * the node setting at the node stand-in, as the Network panel saves it.
 */
internal fun startStandIns(context: Context): StandIns = StandIns.start().also {
    KaspaNodeSettingsStore(context).save(KaspaNodeClientSettings(KaspaNodeConnectionMode.FixedEndpoint, it.grpcEndpoint))
}
