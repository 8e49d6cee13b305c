/*
 * Adapts the codec's allocation plan decoding into a function that turns one JSON object into one
 * plan entity.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import org.json.JSONObject

private class PlanDecoder(
    private val codec: WalletV2AdvancedBackupCodec,
) : (JSONObject) -> PaymentLotAllocationPlanEntity {
    override fun invoke(json: JSONObject): PaymentLotAllocationPlanEntity = codec.planEntity(json)
}
