/*
 * Declares the empty singleton whose identity marks references built by verification.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsVerifiedMediaReferenceIssuanceSeal
