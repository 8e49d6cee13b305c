/*
 * Lists the reasons a private address pool operation can fail; each one is carried by the pool
 * exception.
 */
package com.alnemex.android.wallet

enum class WalletPrivateAddressPoolFailure {
    InvalidPolicy,
    SeedUnavailable,
    IndexExhausted,
    AllocationUnavailable,
    SettingsPersistenceFailed
}
