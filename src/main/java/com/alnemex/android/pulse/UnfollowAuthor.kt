/*
 * Asks the curation controller to remove the given followed author, with no completion callback.
 */
package com.alnemex.android.pulse

internal suspend fun unfollowAuthor(
    controller: PulseV2ManageCurationController,
    value: String,
) {
    controller.removeFollowedAuthor(value)
}
