/*
 * Decides from stored chat preferences whether a contact can receive group payloads. It returns
 * true when any recorded signal points to AlneMex and Kasia is not forced.
 */
package com.alnemex.android.chat

object AlneMexGroupCapabilityPolicy {
    fun canReceiveGroupPayloads(
        preferences: ContactChatPreferences,
    ): Boolean {
        // Forced Kasia overrides everything; otherwise any one AlneMex signal is enough.
        if (preferences.isKasiaForced) return false
        // A timestamp of zero means that signal was never recorded.
        return preferences.isAlneMexForced ||
            preferences.lastModernAlneMexSignalAtMillis > 0L ||
            preferences.lastModernProbeAckAtMillis > 0L ||
            !preferences.lastModernAlneMexAlias.isNullOrBlank() ||
            preferences.lastCompatibilityRoute.equals("alnemex", ignoreCase = true)
    }
}
