/*
 * Holds one lifecycle transition: the state expected beforehand, the parsed event, the resulting
 * state and its event record.
 */
package com.alnemex.android.wallet.vault

internal data class ValidatedVaultLifecycleWrite(
    val expected: VaultLifecycleStoredState,
    val event: VaultLifecycleParsedEvent,
    val next: VaultLifecycleStoredState,
    val eventRecord: VaultLifecycleEventRecord,
)
