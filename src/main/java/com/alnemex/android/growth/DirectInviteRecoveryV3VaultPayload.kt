/*
 * Pairs a vault revision with records copied into a list that cannot be modified through this
 * property.
 */
package com.alnemex.android.growth

import java.util.Collections

internal class DirectInviteRecoveryV3VaultPayload(
    val vaultRevision: Long,
    records: List<DirectInviteRecoveryV3Record>,
) {
    val records: List<DirectInviteRecoveryV3Record> =
        Collections.unmodifiableList(records.toList())
}
