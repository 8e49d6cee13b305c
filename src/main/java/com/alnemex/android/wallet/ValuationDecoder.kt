/*
 * Decodes a payment valuation entity from a JSON object by forwarding it to the codec supplied in
 * the constructor.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import org.json.JSONObject

private class ValuationDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentValuationEntity {
    override fun invoke(json: JSONObject): PaymentValuationEntity = codec.valuationEntity(json)
}
