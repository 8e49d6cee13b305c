/*
 * Internal marker object; tickets keep it and compare it by identity to prove issuance.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsMediaDownloadTicketIssuanceSeal
