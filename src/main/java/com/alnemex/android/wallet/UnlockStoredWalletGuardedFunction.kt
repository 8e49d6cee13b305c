/*
 * Wraps the repository's unlockStoredWalletGuarded as a no-argument suspend function value, with
 * the repository as the bound receiver. invoke casts the receiver back and delegates to it.
 */
package com.alnemex.android.wallet

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UnlockStoredWalletGuardedFunction(
    boundReceiver: WalletRepository,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    WalletRepository::class.java,
    "unlockStoredWalletGuarded",
    "unlockStoredWalletGuarded(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend () -> WalletSummary? {
    override suspend fun invoke(): WalletSummary? =
        (receiver as WalletRepository).unlockStoredWalletGuarded()
}
