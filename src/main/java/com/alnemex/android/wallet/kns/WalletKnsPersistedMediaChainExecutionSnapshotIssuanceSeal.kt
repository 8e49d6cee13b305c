/*
 * An internal singleton that is compared by reference to gate snapshot issuance.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsPersistedMediaChainExecutionSnapshotIssuanceSeal
