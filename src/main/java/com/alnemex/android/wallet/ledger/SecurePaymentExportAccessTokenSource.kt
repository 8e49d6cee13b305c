/*
 * Makes access tokens from 32 bytes of SecureRandom output, converted by toLowerHex.
 */
package com.alnemex.android.wallet.ledger

import java.security.SecureRandom

object SecurePaymentExportAccessTokenSource : PaymentExportAccessTokenSource {
    private val random = SecureRandom()
    override fun nextToken(): String = ByteArray(32).also(random::nextBytes).toLowerHex()
}
