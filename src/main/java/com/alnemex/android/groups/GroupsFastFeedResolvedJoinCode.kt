/*
 * Holds a join code with its hash and an optional JSON descriptor.
 */
package com.alnemex.android.groups

import org.json.JSONObject

data class GroupsFastFeedResolvedJoinCode(
    val joinCode: String,
    val joinCodeHash: String,
    val descriptor: JSONObject?,
)
