/*
 * Returns the epoch key only when its group id, epoch id and membership version all equal the body
 * crypto context's, otherwise null.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey

internal suspend fun matchingEpochKey(
    context: AlneMexGroupsV2BodyCryptoContext,
    epochKey: AlneMexGroupsV2EpochKey
): AlneMexGroupsV2EpochKey? =
    if (
        context.groupId == epochKey.groupId &&
        context.epochId == epochKey.epochId &&
        context.membershipVersion == epochKey.membershipVersion
    ) {
        epochKey
    } else {
        // A difference in any single one of the three fields is enough to give null.
        null
    }
