package com.alnemex.android.ui.wallet

/** Whether a group id (in any case, with surrounding spaces) is the public group's. */
internal fun isPublicAlneMexGroupIdForRoute(groupId: String): Boolean =
    groupId.trim().equals("kg2_alnemex_group_public_v1", ignoreCase = true)
