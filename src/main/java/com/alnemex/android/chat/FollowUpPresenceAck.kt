/*
 * Sends a modern presence acknowledgement to the peer, doing nothing when the syncer has no
 * appContext.
 */
package com.alnemex.android.chat

import com.alnemex.android.push.AlneMexPresencePushManager

internal suspend fun ContextualChatSyncer.followUpPresenceAck(peerAddress: String) { appContext?.let { AlneMexPresencePushManager.sendModernAck(it.applicationContext, peerAddress) } }
