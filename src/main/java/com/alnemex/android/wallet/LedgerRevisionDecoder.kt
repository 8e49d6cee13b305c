/*
 * Wraps the codec's ledger revision decoding so that it can be passed along as a function from
 * JSON object to entity.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import org.json.JSONObject

private class LedgerRevisionDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLedgerRevisionEntity {
    override fun invoke(json: JSONObject): PaymentLedgerRevisionEntity = codec.ledgerRevisionEntity(json)
}
