/*
 * Tracks app visibility and the open chat peer or group, so callers can test whether an incoming
 * sender or group is already on screen. Volatile fields let different threads set and read them.
 */
package com.alnemex.android.push

object AlneMexForegroundChatState {
    @Volatile
    private var activeChatPeerAddress: String? = null

    @Volatile
    private var activeGroupId: String? = null

    @Volatile
    private var appVisible: Boolean = false

    fun setAppVisible(visible: Boolean) {
        appVisible = visible
    }

    fun setActiveChatPeerAddress(peerAddress: String?) {
        activeChatPeerAddress = normalizedAddressOrNull(peerAddress)
    }

    fun setActiveGroupId(groupId: String?) {
        activeGroupId = normalizedAddressOrNull(groupId)
    }

    fun isOpenForSender(senderAddress: String?): Boolean {
        val sender = normalizedAddressOrNull(senderAddress) ?: return false
        // A matching peer is not enough: a chat left open while the app is hidden counts as
        // closed.
        return appVisible && activeChatPeerAddress == sender
    }

    fun isOpenForGroup(groupId: String?): Boolean {
        val normalizedGroupId = normalizedAddressOrNull(groupId) ?: return false
        return appVisible && activeGroupId == normalizedGroupId
    }

    /**
     * Trims and lowercases the value. Null or blank input becomes null, which clears the setting
     * in setters and makes the checks return false.
     */
    private fun normalizedAddressOrNull(value: String?): String? =
        value
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
}
