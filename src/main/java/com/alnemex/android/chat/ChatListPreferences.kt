/*
 * Holds one wallet's chat list settings as an immutable snapshot and answers per-chat lookups
 * against it. Each lookup normalizes the given address or group id with
 * normalizedChatPreferenceKey before matching, so callers can pass raw values. The sets and maps
 * are expected to hold keys that are already normalized, which is how the store decodes them.
 */
package com.alnemex.android.chat

data class ChatListPreferences(
    val sortMode: ChatListSortMode = ChatListSortMode.Recent,
    val pinnedDirectAddresses: Set<String> = emptySet(),
    val pinnedGroupIds: Set<String> = emptySet(),
    val archivedDirectAddresses: Set<String> = emptySet(),
    val archivedGroupIds: Set<String> = emptySet(),
    val manualChatOrderKeys: List<String> = emptyList(),
    val groupAvatarLabels: Map<String, String> = emptyMap(),
    val groupAvatarImagePaths: Map<String, String> = emptyMap(),
    val groupReadAtMillisByGroupId: Map<String, Long> = emptyMap(),
    val groupReadMessageIdByGroupId: Map<String, Long> = emptyMap(),
) {
    fun isPinnedDirect(address: String): Boolean {
        // Matching uses the trimmed, lowercased form, so " AbC " finds an entry stored as "abc".
        return normalizedChatPreferenceKey(address) in pinnedDirectAddresses
    }

    fun isPinnedGroup(groupId: String): Boolean {
        return normalizedChatPreferenceKey(groupId) in pinnedGroupIds
    }

    fun isArchivedDirect(address: String): Boolean {
        return normalizedChatPreferenceKey(address) in archivedDirectAddresses
    }

    fun isArchivedGroup(groupId: String): Boolean {
        return normalizedChatPreferenceKey(groupId) in archivedGroupIds
    }

    fun groupAvatarLabel(groupId: String): String? {
        // A stored label that is blank reads as null, the same result as having no label.
        return groupAvatarLabels[normalizedChatPreferenceKey(groupId)]
            ?.takeIf(String::isNotBlank)
    }

    fun groupAvatarImagePath(groupId: String): String? {
        return groupAvatarImagePaths[normalizedChatPreferenceKey(groupId)]
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Zero means the group has never been marked read.
     */
    fun groupReadAtMillis(groupId: String): Long {
        return groupReadAtMillisByGroupId[normalizedChatPreferenceKey(groupId)] ?: 0L
    }

    fun groupReadCursor(groupId: String): GroupReadCursor {
        val key = normalizedChatPreferenceKey(groupId)
        val readAt = groupReadAtMillisByGroupId[key] ?: 0L
        // A message id is only meaningful alongside a positive read timestamp.
        val readMessageId = groupReadMessageIdByGroupId[key]?.takeIf { readAt > 0L }
        // For example, a stored message id 42 with no stored timestamp gives a cursor of 0 with a
        // null message id.
        return GroupReadCursor(
            createdAtMillis = readAt,
            messageId = readMessageId,
        )
    }
}
