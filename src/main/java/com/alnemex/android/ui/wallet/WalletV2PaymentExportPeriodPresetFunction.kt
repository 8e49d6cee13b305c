/*
 * Wraps the controller as a function value that passes each chosen preset to selectPeriod.
 */
package com.alnemex.android.ui.wallet

internal class WalletV2PaymentExportPeriodPresetFunction(
    private val controller: WalletV2PaymentExportController,
) : Function1<WalletV2PaymentExportPeriodPreset, kotlin.Unit> {
    override fun invoke(preset: WalletV2PaymentExportPeriodPreset) {
        controller.selectPeriod(preset)
    }
}
