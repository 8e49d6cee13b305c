/*
 * Lists the feature gates, each with a kebab-case wire name and a scope: one master gate, three UI
 * gates and two mutation gates. fromWireName maps a received name back to its gate.
 */
package com.alnemex.android.growth

/** Contact Growth feature gates with their wire names and scopes. */
enum class ContactGrowthGate(
    val wireName: String,
    val scope: Scope,
) {
    ContactGrowthInvites("contact-growth-invites", Scope.Master),
    GrowthFirstRun("growth-first-run", Scope.Ui),
    GrowthEmptyState("growth-empty-state", Scope.Ui),
    GrowthGeneralInviteShare("growth-general-invite-share", Scope.Ui),
    GrowthDirectInviteCreate("growth-direct-invite-create", Scope.Mutation),
    GrowthDirectInviteClaim("growth-direct-invite-claim", Scope.Mutation),
    ;

    enum class Scope(val wireName: String) {
        Master("master"),
        Ui("ui"),
        Mutation("mutation"),
    }

    companion object {
        /**
         * A null or unknown name gives null; matching is exact and case-sensitive, so
         * "Growth-First-Run" gives null.
         */
        fun fromWireName(raw: String?): ContactGrowthGate? = entries.firstOrNull { it.wireName == raw }
    }
}
