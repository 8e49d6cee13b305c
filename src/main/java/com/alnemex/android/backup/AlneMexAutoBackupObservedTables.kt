/*
 * Sorts database table names into those that should start an automatic backup and those that
 * should not. The durable set lists tables holding lasting user state. The trigger set is the
 * durable set minus "state_snapshots", so a snapshot write on its own never starts a backup.
 * attributedDurableChanges trims and lowercases each incoming name with the root locale, then
 * keeps only trigger tables. Empty input yields an empty set.
 */
package com.alnemex.android.backup

import java.util.Locale

internal object AlneMexAutoBackupObservedTables {
    /**
     * linkedSetOf keeps insertion order, so iterating this set, and the trigger set derived from
     * it, follows the listed order.
     */
    val durableUserState = linkedSetOf(
        "wallets",
        "wallet_addresses",
        "wallet_communication_receive_state",
        "wallet_payment_requests",
        "contacts",
        "conversations",
        "contextual_aliases",
        "contact_requests",
        "pending_contact_invites",
        "contact_invite_chain_dispatches",
        "contact_invite_live_registry",
        "contact_invite_public_cache",
        "contact_invite_public_cache_route_aliases",
        "contact_invite_public_cache_capabilities",
        "contact_request_quarantine_messages",
        "messages",
        "fast_messages",
        "fast_attachments",
        "message_receipts",
        "read_markers",
        "state_snapshots",
        "group_conversations",
        "group_participants",
        "group_membership_audit_events",
        "group_membership_tombstones",
        "group_messages",
        "group_chat_read_cursors",
        "group_fast_feed_events",
        "group_v2_epoch_keys",
        "group_fast_feed_join_requests",
    )
    /**
     * None of these names appears in the durable set, so attributedDurableChanges always drops
     * them.
     */
    val intentionallyNonTriggering = linkedSetOf(
        "outbox_messages",
        "pending_invite_ingress",
        "sync_markers",
        "diagnostic_logs",
        "profile_presentations",
        "kns_profile_cache",
        "kns_profile_domains",
        "timeline_payload_presentations",
        "timeline_attachment_transports",
        "timeline_waveform_samples",
        "presentation_assets",
        "presentation_asset_bindings",
        "timeline_full_content_assets",
        "timeline_full_content_bindings",
        "timeline_projection_backfill_state",
        "group_fast_feed_cursors",
        "group_fast_feed_outbox",
        "group_seen_events",
        "chat_overview_rows",
        "chat_overview_migration_state",
    )
    /**
     * Subtracting one element from a Set keeps the remaining order and leaves the durable set
     * unchanged.
     */
    val automaticChangeTriggers = durableUserState - "state_snapshots"

    // Normalizes the table names and keeps only those that trigger an automatic backup.
    fun attributedDurableChanges(tables: Set<String>): Set<String> =
        tables
            .map { it.trim().lowercase(Locale.ROOT) }
            .filterTo(linkedSetOf(), automaticChangeTriggers::contains)
}
