/*
 * Materialization stages, each carrying its wire string. fromWire resolves a string through the
 * package-level fromWire helper, passing "materialization status" as a label.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3MaterializationStatus(
    override val wireValue: String,
) : DirectInviteRecoveryV3WireEnum {
    NotStarted("not_started"),
    Prepared("prepared"),
    Materialized("materialized"),
    SecurityTerminal("security_terminal");

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3MaterializationStatus =
            com.alnemex.android.growth.fromWire(entries, value, "materialization status")
    }
}
