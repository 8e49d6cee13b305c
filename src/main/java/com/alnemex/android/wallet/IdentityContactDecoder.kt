/*
 * Adapts the codec into a function that hands each JSON object to it and returns the decoded
 * identity contact entity.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import org.json.JSONObject

private class IdentityContactDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletIdentityContactEntity {
    override fun invoke(json: JSONObject): WalletIdentityContactEntity = codec.identityContactEntity(json)
}
