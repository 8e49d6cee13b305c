/*
 * Gathers the contract identity, the version numbers and the vocabulary sent on the wire into one
 * descriptor. Most lists map an enum's entries to their wire names, so they follow declaration
 * order and pick up new values automatically. The pending-invite field names and locale ids are
 * fixed literal lists.
 */
package com.alnemex.android.growth

/** Contact Growth contract descriptor and wire vocabulary. */
object ContactGrowthContract {
    const val contractId: String = "alnemex_contact_growth_invites"
    const val contractVersion: Int = 1
    const val schemaVersion: Int = 1
    /**
     * The string describes the gate rule: a child gate counts as on only when the master gate is
     * on as well.
     */
    const val effectiveChildFormula: String = "master && child"

    val gateWireNames: List<String> = ContactGrowthGate.entries.map { it.wireName }
    val rootStateWireNames: List<String> = GrowthRootState.entries.map { it.wireName }
    val chatZeroStateWireNames: List<String> = GrowthChatZeroState.entries.map { it.wireName }
    val invitePreviewStateWireNames: List<String> =
        GrowthInvitePreviewState.entries.map { it.wireName }
    val pendingInviteStateWireNames: List<String> =
        GrowthPendingInviteState.entries.map { it.wireName }
    val statePriorityWireNames: List<String> = GrowthStatePriority.entries.map { it.wireName }
    val errorWireNames: List<String> = ContactGrowthErrorCode.entries.map { it.wireName }
    /**
     * The snake_case keys of a stored pending invite, covering its schema version, host, slug and
     * two millisecond timestamps.
     */
    val pendingInviteFieldNames: List<String> = listOf(
        "schema_version",
        "trusted_host",
        "opaque_slug",
        "received_at_millis",
        "local_expires_at_millis",
    )
    val localeIds: List<String> = listOf(
        "ar", "cs", "de", "el", "en", "es", "fr", "hi", "it", "ja", "ko", "nl",
        "pl", "pt-BR", "pt-PT", "ru", "sk", "tr", "zh-Hans", "zh-Hant",
    )
}
