/*
 * Choices for the time span a payment export covers; Custom uses bounds the caller supplies.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentExportPeriodPreset {
    CurrentCalendarYear,
    PreviousCalendarYear,
    Custom,
}
