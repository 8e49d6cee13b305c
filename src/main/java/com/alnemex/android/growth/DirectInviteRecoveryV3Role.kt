/*
 * Defines the three record roles, each paired with its wire string. fromWire maps a string back to
 * a role through the shared wire-enum helper.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3Role(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    Sender("sender"),
    Claimant("claimant"),
    Owner("owner");

    companion object { fun fromWire(value: String): DirectInviteRecoveryV3Role = fromWire(entries, value, "role") }
}
