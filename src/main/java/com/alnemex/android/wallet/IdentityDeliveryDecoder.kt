/*
 * Turns the codec's delivery decoding into a function value that fits wherever a mapper from JSON
 * object to delivery entity is expected.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import org.json.JSONObject

private class IdentityDeliveryDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> WalletIdentityDeliveryEntity {
    override fun invoke(json: JSONObject): WalletIdentityDeliveryEntity = codec.identityDeliveryEntity(json)
}
