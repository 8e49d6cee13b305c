/*
 * Checks gift eligibility for one address and publishes each step to Compose state: Checking while
 * the service call is pending, then the returned state and a localized status text.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.gift.AlneMexGiftClaimState
import com.alnemex.android.gift.AlneMexGiftService
import com.alnemex.android.i18n.alnemexText

internal suspend fun checkGiftEligibility(
    giftService: AlneMexGiftService,
    address: String,
    claimState: MutableState<AlneMexGiftClaimState>,
    actionStatus: MutableState<String>,
) {
    claimState.value = AlneMexGiftClaimState.Checking
    val eligibility: AlneMexGiftClaimState = giftService.checkEligibility(address, null)
    claimState.value = eligibility
    actionStatus.value = alnemexText("Gift-Pruefung aktualisiert.")
}
