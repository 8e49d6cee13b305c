package com.alnemex.android.wallet.programmablebackup

/**
 * Caps on the lifecycle states one programmable backup bundle carries. Each is below the stores'
 * 512-row read cap, since export asks for one row more to see an overflow.
 */
object ProgrammableBackupBundleCodec {
    const val MAX_SCHEDULED_PAYMENTS: Int = 256
    const val MAX_VAULT_LIFECYCLES: Int = 256
    const val MAX_INACTIVITY_CLAIMS: Int = 256
}
