/*
 * Wraps the codec's valuation revision decoding as a function value and returns whatever entity
 * the codec builds for each object.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import org.json.JSONObject

private class ValuationRevisionDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentValuationRevisionEntity {
    override fun invoke(json: JSONObject): PaymentValuationRevisionEntity = codec.valuationRevisionEntity(json)
}
