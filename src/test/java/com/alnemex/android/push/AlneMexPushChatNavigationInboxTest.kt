package com.alnemex.android.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlneMexPushChatNavigationInboxTest {
    @Test
    fun notificationTapOpensTheSendersChatOnce() {
        val sender = "kaspa:qz0c8gf8lm54u4m3dw6p0z23vhfmryj8x7qxmq9k5v"
        // Mistake: a link for another host is not a push link.
        assertNull(AlneMexPushDeepLink.fromRaw("alnemex://pay?type=image&sender=$sender"))

        val link = AlneMexPushDeepLink.fromRaw("alnemex://push?type=Image&tx_id=ab12&sender=$sender")!!
        AlneMexPushChatNavigationInbox.offer(link)
        val request = AlneMexPushChatNavigationInbox.requests.value!!
        assertEquals("image", request.link.type)
        // The plan opens the sender's direct chat at that message and closes an open group chat.
        val plan = AlneMexPushChatNavigationPolicy.plan(request.link, activeDirectConversationId = null, activeGroupId = "g1")!!
        assertEquals(AlneMexPushChatTarget.Direct(sender, "ab12"), plan.target)
        assertTrue(plan.closeActiveGroupChat && plan.replacesActiveChat)

        // Opening the chat with that peer, typed differently, consumes the request.
        AlneMexPushChatNavigationInbox.consumeIfTargetingDirectPeer("  ${sender.uppercase()} ")
        assertNull(AlneMexPushChatNavigationInbox.requests.value)

        val group = AlneMexPushDeepLink.fromRaw(AlneMexPushDeepLink.groupMessageRaw("g1", "ev 9"))!!
        assertEquals("ev 9", group.eventId)
        AlneMexPushChatNavigationInbox.offer(group)
        AlneMexPushChatNavigationInbox.consumeIfTargetingGroup("G1")
        assertNull(AlneMexPushChatNavigationInbox.requests.value)
    }
}
