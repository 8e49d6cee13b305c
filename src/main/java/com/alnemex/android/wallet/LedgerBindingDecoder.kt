/*
 * Adapts the codec's ledger transaction binding decoding into a function value, and it keeps no
 * state between calls besides the codec.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import org.json.JSONObject

private class LedgerBindingDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLedgerTransactionBindingEntity {
    override fun invoke(json: JSONObject): PaymentLedgerTransactionBindingEntity = codec.ledgerBindingEntity(json)
}
