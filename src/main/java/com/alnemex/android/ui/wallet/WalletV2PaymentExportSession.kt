/*
 * A suspending wrapper that returns the factory's create() result, a session or null, unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportProductSession
import com.alnemex.android.wallet.ledger.PaymentExportProductSessionFactory

internal suspend fun PaymentExportProductSessionFactory.createPaymentExportSession(): PaymentExportProductSession? = create()
