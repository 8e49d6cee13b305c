/*
 * Keeps one status text per group in an immutable map keyed by trimmed, lowercased group id. Each
 * function returns the same map instance when nothing changes, so callers can spot a no-op by
 * reference.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

internal object GroupScopedActionStatusPolicy {
    fun update(
        statusesByGroupId: Map<String, String>,
        groupId: String?,
        text: String?
    ): Map<String, String> {
        // A null or blank group id leaves the map untouched.
        val normalizedGroupId = normalizedGroupId(groupId) ?: return statusesByGroupId
        // Blank text such as "  " becomes null, which removes the group's entry.
        val normalizedText = text?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedText == null && normalizedGroupId !in statusesByGroupId) return statusesByGroupId
        return if (normalizedText == null) {
            statusesByGroupId - normalizedGroupId
        } else if (statusesByGroupId[normalizedGroupId] != normalizedText) {
            statusesByGroupId + (normalizedGroupId to normalizedText)
        } else {
            statusesByGroupId
        }
    }

    fun clearMatching(
        statusesByGroupId: Map<String, String>,
        expectedStatusesByGroupId: Map<String, String>
    ): Map<String, String> {
        // Expected keys are used as given, so they must already be normalized.
        if (statusesByGroupId.isEmpty() || expectedStatusesByGroupId.isEmpty()) return statusesByGroupId
        var result = statusesByGroupId
        expectedStatusesByGroupId.forEach { (groupId, status) ->
            if (result[groupId] == status) {
                result = result - groupId
            }
        }
        return result
    }

    fun visibleText(
        statusesByGroupId: Map<String, String>,
        selectedGroupId: String?
    ): String? = normalizedGroupId(selectedGroupId)?.let(statusesByGroupId::get)

    /**
     * Null, empty or whitespace-only ids give null.
     */
    private fun normalizedGroupId(groupId: String?): String? =
        groupId?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
}
