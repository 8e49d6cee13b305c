/*
 * Enumerates the possible outcomes of a vault lifecycle write, with no data or behaviour attached.
 */
package com.alnemex.android.wallet.vault

enum class VaultLifecycleWriteResult {
    Applied,
    Idempotent,
    Conflict
}
