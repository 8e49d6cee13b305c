/*
 * Holds one outgoing HTTP call; header pairs keep their order and repeated names.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3RawHttpRequest(
    val url: String,
    val method: String,
    val headers: List<Pair<String, String>>,
)
