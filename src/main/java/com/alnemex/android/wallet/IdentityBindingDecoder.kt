/*
 * Exposes the codec's chat binding decoding as a function from JSON object to entity, and any
 * exception the codec throws reaches the caller.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity
import org.json.JSONObject

private class IdentityBindingDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletIdentityChatBindingEntity {
    override fun invoke(json: JSONObject): WalletIdentityChatBindingEntity = codec.identityBindingEntity(json)
}
