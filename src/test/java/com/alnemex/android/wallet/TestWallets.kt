package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.SharedPreferencesSecureWalletPersistence
import com.alnemex.android.data.StoredWalletPayloadJsonCodec
import com.alnemex.android.db.AlneMexDatabase

/**
 * The app's WalletRepository over [database] with its seed kept in plain preferences and no
 * wallet guard, as Robolectric has no Android key store.
 */
internal fun testWalletRepository(context: Context, database: AlneMexDatabase) = WalletRepository(
    context,
    database,
    WalletGuardRuntime(
        ActiveWalletGuardAuthority(),
        WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(context)),
        object : WalletGuardSafetyPolicy { override val isEnabled = false },
    ),
    SecureWalletStore(
        SharedPreferencesSecureWalletPersistence(context.getSharedPreferences("wallet-test", Context.MODE_PRIVATE)),
        StoredWalletPayloadJsonCodec,
        Unit,
    ),
    Unit,
)
