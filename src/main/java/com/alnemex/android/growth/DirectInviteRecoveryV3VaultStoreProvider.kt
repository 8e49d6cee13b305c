/*
 * Builds one shared vault store on first request and returns it on every later call, wiring it
 * from the application context so no activity is held.
 */
package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.wallet.WalletGuardRuntimeProvider

internal object DirectInviteRecoveryV3VaultStoreProvider {
    @Volatile private var instance: DirectInviteRecoveryV3VaultStore? = null

    fun get(context: Context): DirectInviteRecoveryV3VaultStore =
        instance ?: synchronized(this) {
            instance ?: DirectInviteRecoveryV3VaultStore(
                authority = WalletGuardRuntimeProvider.get(context.applicationContext).authority,
                persistence = AndroidAtomicDirectInviteRecoveryV3VaultPersistence(context.applicationContext),
                keyProvider = AndroidKeyStoreDirectInviteRecoveryV3KeyProvider(),
            ).also { instance = it }
        }

}
