/*
 * Carries an invite avatar's display name with an optional bitmap, emoji and revision.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

data class GrowthDirectInviteAvatarUi(
    val displayName: String,
    val sqlBitmap: SqlCompactBitmap? = null,
    val emoji: String? = null,
    val revision: Long? = null,
)
