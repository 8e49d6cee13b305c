/*
 * Builds a lambda that asks the policy for a new request id each time it is called.
 */
package com.alnemex.android.chat

import com.alnemex.android.groups.GroupsFastFeedJoinRequestPolicy

internal fun requestIdSupplier(policy: GroupsFastFeedJoinRequestPolicy): () -> String = ({
    policy.newRequestId()
})
