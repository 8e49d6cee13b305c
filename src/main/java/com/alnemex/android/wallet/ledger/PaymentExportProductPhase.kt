/*
 * Names the phases of a payment export, each paired with a lowercase snake_case string for
 * persistence.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportProductPhase(val persistedValue: String) {
    Idle("idle"),
    PreparingPreview("preparing_preview"),
    PreviewReady("preview_ready"),
    Materializing("materializing"),
    ShareReady("share_ready"),
    CleanupRequired("cleanup_required"),
}
