package com.alnemex.android.groups

import android.content.Context

/**
 * Carries Groups Fast Feed packets between the runtime and the platform. The runtime only creates
 * it so far and calls no member on it.
 */
interface GroupsFastFeedPacketBridge

object AlneMexAndroidGroupsFastFeedPacketBridgeFactory {
    fun create(context: Context): GroupsFastFeedPacketBridge = AndroidPacketBridge(context.applicationContext)

    private class AndroidPacketBridge(val context: Context) : GroupsFastFeedPacketBridge
}

/** The delivery status that a materialized group frame leaves for one message. */
data class AlneMexMessageStatusEntity(
    val messageId: String,
    val status: String,
)
