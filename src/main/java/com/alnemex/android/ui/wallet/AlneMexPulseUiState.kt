/*
 * Groups observable Compose state for the pulse feed, author view, post detail and the post and
 * reply composers. Each property is a mutableStateOf delegate, so assigning it recomposes readers.
 * The class holds no logic: callers set loading flags, statuses, cursors and selections
 * themselves.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulsePost
import com.alnemex.android.pulse.PulsePostDetail

internal class AlneMexPulseUiState {
    /**
     * Feed and author lists are kept apart, so loading an author's posts leaves the main feed
     * intact.
     */
    var posts by mutableStateOf<List<PulsePost>>(emptyList())
    var authorPosts by mutableStateOf<List<PulsePost>>(emptyList())
    var status by mutableStateOf<String?>(null)
    var authorStatus by mutableStateOf<String?>(null)
    var draft by mutableStateOf("")
    var replyDraft by mutableStateOf("")
    var publishStatus by mutableStateOf<String?>(null)
    var replyStatus by mutableStateOf<String?>(null)
    var reactionStatus by mutableStateOf<String?>(null)
    var nextCursor by mutableStateOf<String?>(null)
    /**
     * Selection and fetched detail are separate fields, so postDetail can lag or be null for a
     * selected id.
     */
    var selectedPostId by mutableStateOf<String?>(null)
    var selectedAuthor by mutableStateOf<PulseAuthor?>(null)
    var postDetail by mutableStateOf<PulsePostDetail?>(null)
    var detailStatus by mutableStateOf<String?>(null)
    var isLoading by mutableStateOf(false)
    var isDetailLoading by mutableStateOf(false)
    var isAuthorLoading by mutableStateOf(false)
}
