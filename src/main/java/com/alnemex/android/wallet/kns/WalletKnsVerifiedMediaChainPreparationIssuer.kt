/*
 * Declares an empty internal singleton with no members or behavior.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsVerifiedMediaChainPreparationIssuer {
}
