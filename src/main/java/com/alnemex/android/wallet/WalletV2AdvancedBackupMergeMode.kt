/*
 * Names the two merge modes; in ordinal order, FreshExact comes before SameOwnerMonotonic.
 */
package com.alnemex.android.wallet

enum class WalletV2AdvancedBackupMergeMode {
    FreshExact,
    SameOwnerMonotonic,
}
