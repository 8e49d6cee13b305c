/*
 * Describes one protected-funds option by kind, title, summary and its ordered detail rows.
 */
package com.alnemex.android.wallet

data class ProtectedFundsTemplate(
    val kind: ProtectedFundsTemplateKind,
    val titleSource: String,
    val summarySource: String,
    val details: List<ProtectedFundsDetail>,
)
