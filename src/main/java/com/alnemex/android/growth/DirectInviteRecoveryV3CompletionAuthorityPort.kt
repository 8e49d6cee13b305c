/*
 * Supplies the active wallet guard handle, or null, and a wallet identity whose default is null.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity

interface DirectInviteRecoveryV3CompletionAuthorityPort {
    fun currentHandle(): ActiveWalletGuardHandle?
    fun currentWalletIdentity(): WalletGuardIdentity? = null
}
