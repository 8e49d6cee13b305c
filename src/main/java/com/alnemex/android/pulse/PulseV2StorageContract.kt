/*
 * Describes an SQL cache of posts, attachments, per-emoji reaction totals and feed snapshots as
 * table names, CREATE TABLE statements and index statements. schemaStatements joins the two
 * statement lists with every table ahead of every index, so running it in list order creates each
 * table before an index names it. Each statement uses IF NOT EXISTS, so running the whole list
 * again on an existing database skips the objects that already exist.
 */
package com.alnemex.android.pulse

/** Pulse v2 local cache contract. */
object PulseV2StorageContract {
    const val schemaVersion = 1
    const val postsTable = "pulse_v2_posts"
    const val attachmentsTable = "pulse_v2_attachments"
    const val reactionsTable = "pulse_v2_reactions"
    const val snapshotsTable = "pulse_v2_feed_snapshots"
    const val maxCachedPostsPerScope = 500
    const val maxCachedAttachmentsPerPost = 12

    /**
     * Holds the same five names as createIndexStatements, in the same order, so renaming an index
     * in one list and not the other puts the two lists out of step.
     */
    val requiredIndexes = listOf(
        "idx_pulse_v2_posts_scope_created",
        "idx_pulse_v2_posts_author_created",
        "idx_pulse_v2_posts_revision",
        "idx_pulse_v2_attachments_post_sort",
        "idx_pulse_v2_reactions_post_emoji"
    )

    /**
     * Posts are keyed by scope, wallet, network and post id, so one post id can have a row in each
     * scope. Attachments and reactions are keyed by post_id alone and are shared by all of those
     * rows. No foreign key links the tables, so deleting a post row leaves its attachment and
     * reaction rows in place. Flag columns such as includes_current_user are INTEGER with a
     * default of 0.
     */
    val createTableStatements = listOf(
        """
        CREATE TABLE IF NOT EXISTS $postsTable (
            scope TEXT NOT NULL,
            wallet_address TEXT NOT NULL,
            network TEXT NOT NULL,
            post_id TEXT NOT NULL,
            author_address TEXT NOT NULL,
            author_display_name TEXT NOT NULL,
            content_text TEXT NOT NULL,
            reply_to_post_id TEXT,
            primary_link_url TEXT,
            link_preview_json TEXT,
            created_at_millis INTEGER NOT NULL,
            expires_at_millis INTEGER,
            reply_count INTEGER NOT NULL DEFAULT 0,
            reaction_count INTEGER NOT NULL DEFAULT 0,
            visibility_state TEXT NOT NULL,
            moderation_state TEXT NOT NULL,
            revision_token TEXT,
            raw_json TEXT NOT NULL,
            updated_at_millis INTEGER NOT NULL,
            PRIMARY KEY (scope, wallet_address, network, post_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS $attachmentsTable (
            post_id TEXT NOT NULL,
            attachment_id TEXT NOT NULL,
            kind TEXT NOT NULL,
            download_url TEXT,
            thumbnail_url TEXT,
            mime_type TEXT,
            file_name TEXT,
            size_bytes INTEGER,
            width INTEGER,
            height INTEGER,
            duration_millis INTEGER,
            expires_at_millis INTEGER,
            sort_index INTEGER NOT NULL DEFAULT 0,
            raw_json TEXT NOT NULL,
            PRIMARY KEY (post_id, attachment_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS $reactionsTable (
            post_id TEXT NOT NULL,
            emoji TEXT NOT NULL,
            reaction_count INTEGER NOT NULL DEFAULT 0,
            includes_current_user INTEGER NOT NULL DEFAULT 0,
            updated_at_millis INTEGER NOT NULL,
            PRIMARY KEY (post_id, emoji)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS $snapshotsTable (
            endpoint_identity TEXT NOT NULL PRIMARY KEY,
            wallet_address TEXT NOT NULL,
            network TEXT NOT NULL,
            scope TEXT NOT NULL,
            feed_revision TEXT,
            next_cursor TEXT,
            server_time_millis INTEGER,
            page_digest TEXT,
            supports_changes_since_revision INTEGER NOT NULL DEFAULT 0,
            saved_at_millis INTEGER NOT NULL
        )
        """.trimIndent()
    )

    /**
     * The scope index begins with the posts key prefix and adds created_at_millis DESC, which
     * matches newest-first reads of one scope, wallet and network.
     */
    val createIndexStatements = listOf(
        "CREATE INDEX IF NOT EXISTS idx_pulse_v2_posts_scope_created ON $postsTable(scope, wallet_address, network, created_at_millis DESC)",
        "CREATE INDEX IF NOT EXISTS idx_pulse_v2_posts_author_created ON $postsTable(author_address, created_at_millis DESC)",
        "CREATE INDEX IF NOT EXISTS idx_pulse_v2_posts_revision ON $postsTable(revision_token)",
        "CREATE INDEX IF NOT EXISTS idx_pulse_v2_attachments_post_sort ON $attachmentsTable(post_id, sort_index)",
        "CREATE INDEX IF NOT EXISTS idx_pulse_v2_reactions_post_emoji ON $reactionsTable(post_id, emoji)"
    )

    val schemaStatements: List<String>
        get() = createTableStatements + createIndexStatements
}
