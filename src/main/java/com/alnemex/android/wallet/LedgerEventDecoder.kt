/*
 * Decodes one ledger event entity per call by passing the JSON object straight to the backup
 * codec.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import org.json.JSONObject

private class LedgerEventDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLedgerEventEntity {
    override fun invoke(json: JSONObject): PaymentLedgerEventEntity = codec.ledgerEventEntity(json)
}
