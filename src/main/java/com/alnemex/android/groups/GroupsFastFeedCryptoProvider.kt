/*
 * Fetches the epoch key for the context's group and epoch, and keeps it only when its membership
 * version equals the context's; otherwise it returns null.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore

internal suspend fun epochKeyFor(
    epochKeyStore: AlneMexGroupsV2EpochKeyStore,
    context: AlneMexGroupsV2BodyCryptoContext,
): AlneMexGroupsV2EpochKey? {
    return epochKeyStore.key(context.groupId, context.epochId)
        ?.takeIf { it.membershipVersion == context.membershipVersion }
}
