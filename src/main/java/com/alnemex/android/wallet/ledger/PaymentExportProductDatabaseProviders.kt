package com.alnemex.android.wallet.ledger

/**
 * Lazily created providers for the payment ledger and valuation databases,
 * shared by export preparation.
 */
internal object PaymentExportProductDatabaseProviders {
    /**
     * Built on first access only. Default lazy synchronizes, so concurrent callers share one
     * instance.
     */
    val ledger: PaymentLedgerDatabaseProvider by lazy { PaymentLedgerDatabaseProvider() }
    val valuation: PaymentValuationDatabaseProvider by lazy { PaymentValuationDatabaseProvider() }
}
