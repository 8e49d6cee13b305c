/*
 * Implements the effect-authority port by forwarding each currentHandle call straight to the
 * wallet guard authority and returning its handle, or null, as is.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.ActiveWalletGuardHandle

class DirectInviteRecoveryV3EffectAuthorityAdapter(private val authority: ActiveWalletGuardAuthority) : DirectInviteRecoveryV3EffectAuthorityPort {
    override fun currentHandle(): ActiveWalletGuardHandle? = authority.currentHandle()
}
