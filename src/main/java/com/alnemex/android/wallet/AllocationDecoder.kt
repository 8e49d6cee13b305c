/*
 * Wraps the backup codec as a function value that turns one JSON object into a payment lot
 * allocation entity.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import org.json.JSONObject

private class AllocationDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLotAllocationEntity {
    override fun invoke(json: JSONObject): PaymentLotAllocationEntity = codec.allocationEntity(json)
}
