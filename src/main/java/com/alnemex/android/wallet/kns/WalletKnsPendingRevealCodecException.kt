/*
 * Thrown when codec input is oversized or has an unknown state string.
 */
package com.alnemex.android.wallet.kns

internal class WalletKnsPendingRevealCodecException : IllegalArgumentException()
