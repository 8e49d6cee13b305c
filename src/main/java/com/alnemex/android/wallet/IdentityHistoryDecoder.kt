/*
 * Lets the codec's history decoding be passed around as a function, and each call decodes exactly
 * one JSON object.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import org.json.JSONObject

private class IdentityHistoryDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletIdentityHistoryEntity {
    override fun invoke(json: JSONObject): WalletIdentityHistoryEntity = codec.identityHistoryEntity(json)
}
