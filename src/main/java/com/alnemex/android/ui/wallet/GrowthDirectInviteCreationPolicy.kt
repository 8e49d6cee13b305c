/*
 * Checks the owner's display name and recipient label before an invite is created. Normalizing is
 * handed to the profile and sender-management policies, and a null normalized value means the
 * input is rejected.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteSenderManagementPolicy
import com.alnemex.android.profile.AlneMexProfileDisplayNamePolicy

internal object GrowthDirectInviteCreationPolicy {
    enum class DisplayNameError {
        Required,
        Invalid,
    }

    fun normalizedOwnerDisplayName(value: String): String? = AlneMexProfileDisplayNamePolicy.normalize(value)

    /**
     * Returns null when the name normalizes. Otherwise it returns Required if utf8ByteCount
     * reports zero bytes, and Invalid if it reports any.
     */
    fun displayNameError(value: String): DisplayNameError? {
        if (normalizedOwnerDisplayName(value) != null) return null
        return if (AlneMexProfileDisplayNamePolicy.utf8ByteCount(value) == 0) {
            DisplayNameError.Required
        } else {
            DisplayNameError.Invalid
        }
    }

    fun normalizedRecipientLabel(value: String): String? = DirectInviteSenderManagementPolicy.normalizedRecipientLabel(value)

    fun canCreate(ownerDisplayName: String, recipientLabel: String): Boolean =
        normalizedOwnerDisplayName(ownerDisplayName) != null &&
            normalizedRecipientLabel(recipientLabel) != null

    /**
     * Appends a one-based ordinal to the normalized base B. For example, existingCount 2 tries "B
     * 3", and a negative count counts as 0. If the numbered label fails normalization, B alone is
     * returned.
     */
    fun automaticRecipientLabel(baseLabel: String, existingCount: Int): String? {
        val base = normalizedRecipientLabel(baseLabel) ?: return null
        val ordinal = existingCount.coerceAtLeast(0) + 1
        return normalizedRecipientLabel("$base $ordinal") ?: base
    }
}
