/*
 * Lists the possible transport outcomes, each with its wire string. fromWire maps a wire string
 * back through the shared helper, labelled "transport result".
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3TransportResult(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    None("none"),
    Retryable("retryable"),
    Accepted("accepted"),
    SecurityTerminal("security_terminal");

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3TransportResult =
            fromWire(entries, value, "transport result")
    }
}
