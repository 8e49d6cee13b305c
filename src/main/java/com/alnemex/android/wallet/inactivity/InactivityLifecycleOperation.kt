/*
 * Maps lifecycle operations to their stored strings and back. An unrecognised stored string raises
 * the corruption exception through invalidInactivityRecord.
 */
package com.alnemex.android.wallet.inactivity

enum class InactivityLifecycleOperation(val persistedValue: String) {
    REFRESH("refresh"),
    CANCEL("cancel"),
    RECOVERY("recovery"),
    EXTERNAL_SPEND("external_spend");

    companion object {
        fun fromPersisted(value: String): InactivityLifecycleOperation {
            return entries.singleOrNull { it.persistedValue == value }
                ?: invalidInactivityRecord("unknown lifecycle operation")
        }
    }
}
