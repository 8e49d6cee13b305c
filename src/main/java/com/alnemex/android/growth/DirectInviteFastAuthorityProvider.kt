/*
 * Suspending source of an active wallet guard handle, which may be null.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

interface DirectInviteFastAuthorityProvider {
    suspend fun resolveHandle(): ActiveWalletGuardHandle?
}
