/*
 * Time range in milliseconds with an inclusive start and an exclusive end.
 */
package com.alnemex.android.ui.wallet

internal data class WalletV2PaymentExportPeriod(
    val startInclusiveMillis: Long,
    val endExclusiveMillis: Long,
)
