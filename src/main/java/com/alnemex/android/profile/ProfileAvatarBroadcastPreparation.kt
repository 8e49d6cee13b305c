/*
 * Holds an outbound wallet binding, a prepared avatar and its preparation time in milliseconds.
 */
package com.alnemex.android.profile

import com.alnemex.android.wallet.WalletProfileOutboundBinding

internal data class ProfileAvatarBroadcastPreparation(
    val outboundBinding: WalletProfileOutboundBinding,
    val prepared: PreparedLocalProfileAvatarV2,
    val preparedAtMillis: Long,
)
