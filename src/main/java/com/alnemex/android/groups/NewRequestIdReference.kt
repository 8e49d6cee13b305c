/*
 * Wraps newRequestId of a given GroupsFastFeedJoinRequestPolicy as a zero-argument function
 * returning a String, so it can serve as an id generator.
 */
package com.alnemex.android.groups

import kotlin.jvm.functions.Function0

internal class NewRequestIdReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        GroupsFastFeedJoinRequestPolicy::class.java,
        "newRequestId",
        "newRequestId()Ljava/lang/String;",
        0
    ),
    Function0<String> {
    /**
     * Each invoke delegates to the policy bound at construction.
     */
    override fun invoke(): String = (receiver as GroupsFastFeedJoinRequestPolicy).newRequestId()
}
