/*
 * Runs a manual gift claim by resetting the claim state through prepareManualClaimRetry and
 * rechecking eligibility. Only an Eligible result moves on to Claiming, calls claimGift and stores
 * the state that call returns.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.gift.AlneMexGiftClaimState
import com.alnemex.android.gift.AlneMexGiftService
import com.alnemex.android.i18n.alnemexText

internal suspend fun claimGiftFlow(
    giftService: AlneMexGiftService,
    address: String,
    claimState: MutableState<AlneMexGiftClaimState>,
    actionStatus: MutableState<String>,
) {
    claimState.value = giftService.prepareManualClaimRetry(address)
    val eligibility: AlneMexGiftClaimState = giftService.checkEligibility(address, null)
    claimState.value = eligibility
    // Any state other than Eligible ends the flow here with a status text, and claimGift is never
    // called.
    if (claimState.value != AlneMexGiftClaimState.Eligible) {
        actionStatus.value = alnemexText("Gift-Claim ist aktuell nicht freigegeben.")
    } else {
        claimState.value = AlneMexGiftClaimState.Claiming
        val result: com.alnemex.android.gift.AlneMexGiftClaimResult = giftService.claimGift(address)
        claimState.value = result.state
        actionStatus.value = alnemexText("Gift-Claim abgeschlossen oder vom Server bewertet.")
    }
}
