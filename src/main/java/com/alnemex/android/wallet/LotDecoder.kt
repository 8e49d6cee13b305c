/*
 * Acts as a function value that decodes an acquisition lot entity from JSON by forwarding each
 * object to the codec.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import org.json.JSONObject

private class LotDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentAcquisitionLotEntity {
    override fun invoke(json: JSONObject): PaymentAcquisitionLotEntity = codec.lotEntity(json)
}
