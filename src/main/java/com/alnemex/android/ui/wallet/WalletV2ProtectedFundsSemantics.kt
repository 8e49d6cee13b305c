/*
 * Supplies stable string identifiers for the protected-funds list and detail screens. Fixed
 * constants name single elements, and the functions build per-kind identifiers by appending a
 * kind's wireValue to a fixed prefix, so each template or detail row gets its own identifier as
 * long as the wire values differ.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ProtectedFundsDetailKind
import com.alnemex.android.wallet.ProtectedFundsTemplateKind

object WalletV2ProtectedFundsSemantics {
    /**
     * Identifies the category index screen as a whole, as opposed to detailScreen, which
     * identifies the screen for one template.
     */
    const val ListScreen = "wallet-v2-protected-funds-list"
    const val Back = "wallet-v2-protected-funds-back"
    const val HeaderTitle = "wallet-v2-protected-funds-header-title"
    const val Notice = "wallet-v2-protected-funds-notice"
    const val NoticeTitle = "wallet-v2-protected-funds-notice-title"
    const val NoticeBody = "wallet-v2-protected-funds-notice-body"
    /** Live overview card. */
    const val LiveOverview = "wallet-v2-protected-funds-live-overview"
    /** Loading-state line. */
    const val LiveLoading = "wallet-v2-protected-funds-live-loading"
    /** Unavailable / read-only caption. */
    const val LiveUnavailable = "wallet-v2-protected-funds-live-unavailable"
    const val DetailsHeading = "wallet-v2-protected-funds-details-heading"
    const val DetailsList = "wallet-v2-protected-funds-details-list"
    /** Detail-route summary column. */
    const val DetailSummary = "wallet-v2-protected-funds-detail-summary"

    /**
     * The row, title and summary identifiers for one template end in the same wireValue suffix, so
     * a caller can find all three for a given kind.
     */
    fun templateRow(kind: ProtectedFundsTemplateKind): String =
        "wallet-v2-protected-funds-template-${kind.wireValue}"

    fun templateTitle(kind: ProtectedFundsTemplateKind): String =
        "wallet-v2-protected-funds-template-title-${kind.wireValue}"

    fun templateSummary(kind: ProtectedFundsTemplateKind): String =
        "wallet-v2-protected-funds-template-summary-${kind.wireValue}"

    /**
     * Keyed by template kind, unlike the three detail functions below, which take a
     * ProtectedFundsDetailKind.
     */
    fun detailScreen(kind: ProtectedFundsTemplateKind): String =
        "wallet-v2-protected-funds-detail-${kind.wireValue}"

    fun detailRow(kind: ProtectedFundsDetailKind): String =
        "wallet-v2-protected-funds-detail-row-${kind.wireValue}"

    fun detailLabel(kind: ProtectedFundsDetailKind): String =
        "wallet-v2-protected-funds-detail-label-${kind.wireValue}"

    fun detailValue(kind: ProtectedFundsDetailKind): String =
        "wallet-v2-protected-funds-detail-value-${kind.wireValue}"
}
