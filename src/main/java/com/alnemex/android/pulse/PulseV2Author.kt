/*
 * Describes a post author and derives normalized forms of its address and name.
 */
package com.alnemex.android.pulse

import java.util.Locale

data class PulseV2Author(
    val address: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val avatarFileId: String? = null,
    val avatarFileExtension: String? = null,
    val knsDomain: String? = null,
) {
    /**
     * Locale.US keeps lowercasing independent of the device locale, so the same address always
     * gives the same id.
     */
    val normalizedAddress: String = address.trim().lowercase(Locale.US)

    val stableId: String = normalizedAddress

    /**
     * A blank display name falls back to the trimmed address.
     */
    val normalizedDisplayName: String = displayName.trim().ifBlank { address.trim() }
}
