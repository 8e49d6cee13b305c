package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object WalletKnsMediaAvailability {
    /** KNS media needs KNS itself and the media upload flag. */
    fun isEnabled(configuration: WalletV2FeatureConfiguration): Boolean =
        WalletKnsAvailability.isEnabled(configuration) && configuration.knsMediaUploadEnabled

    /** The network rule is KNS's own: mainnet also needs mainnetTransactionsEnabled. */
    fun isEnabled(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
    ): Boolean = WalletKnsAvailability.isEnabled(configuration, network) &&
        configuration.knsMediaUploadEnabled
}
