/*
 * IOException raised when a balance-source response exceeds its limit.
 */
package com.alnemex.android.wallet.balance

import java.io.IOException

internal class WalletBalanceResponseTooLargeException : IOException(
  "Balance source response exceeds the configured limit"
)
