/*
 * Three kinds of mainnet operation: new funding, contract spend, contract recovery.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetOperation {
    NewFunding,
    ExistingContractSpend,
    ExistingContractRecovery,
}
