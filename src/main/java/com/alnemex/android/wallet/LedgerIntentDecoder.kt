/*
 * Maps a JSON object to a ledger intent entity by forwarding it to the codec given in the
 * constructor.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import org.json.JSONObject

private class LedgerIntentDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLedgerIntentEntity {
    override fun invoke(json: JSONObject): PaymentLedgerIntentEntity = codec.ledgerIntent(json)
}
