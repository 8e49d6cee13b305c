/*
 * Abstracts the lookup of the current wallet guard handle, which may be null.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

interface DirectInviteRecoveryV3EffectAuthorityPort {
    fun currentHandle(): ActiveWalletGuardHandle?
}
