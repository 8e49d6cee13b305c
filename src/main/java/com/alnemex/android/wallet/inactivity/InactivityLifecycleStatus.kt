/*
 * Lists the vault lifecycle statuses with the string stored for each, treats cancelled, recovered
 * and spent-externally as terminal, and maps stored strings back to statuses.
 */
package com.alnemex.android.wallet.inactivity

enum class InactivityLifecycleStatus(
    val persistedValue: String,
) {
    ARMED("armed"),
    RECOVERY_READY("recovery_ready"),
    CANCELLED("cancelled"),
    RECOVERED("recovered"),
    SPENT_EXTERNALLY("spent_externally");

    val isTerminal: Boolean
        get() = this in terminalStatuses

    companion object {
        val terminalStatuses: Set<InactivityLifecycleStatus> = setOf(
            CANCELLED,
            RECOVERED,
            SPENT_EXTERNALLY,
        )

        /**
         * Matches the stored string exactly and is case-sensitive; an unknown value is rejected
         * through invalidInactivityRecord.
         */
        fun fromPersisted(value: String): InactivityLifecycleStatus = entries.singleOrNull {
            it.persistedValue == value
        } ?: invalidInactivityRecord("unknown lifecycle status")
    }
}
