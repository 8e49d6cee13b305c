/*
 * Contract for opening an intercepted direct ingress candidate against an expected active-wallet
 * handle, returning an open result.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

interface DirectInviteRecoveryV3InitialIngressOpenPrimitive {
    fun open(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted,
    ): DirectInviteRecoveryV3InitialIngressOpenResult
}
