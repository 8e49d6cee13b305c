/*
 * Merges two message lists into one list ordered by creation time, then id.
 */
package com.alnemex.android.db

internal suspend fun mergeObservedMessages(
	messages: List<GroupMessageEntity>,
	fastFeedMessages: List<GroupMessageEntity>,
): List<GroupMessageEntity> {
	// On duplicate ids the entry from messages wins over the fast-feed one.
	val merged = (messages + fastFeedMessages).distinctBy(GroupMessageEntity::id)
	return merged.sortedWith(
		compareBy(GroupMessageEntity::createdAtMillis).thenBy(GroupMessageEntity::id),
	)
}
