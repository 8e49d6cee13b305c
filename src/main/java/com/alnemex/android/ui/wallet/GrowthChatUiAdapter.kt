/*
 * Bundles the growth feature flags, inventory readiness and first-run copy with two invite
 * callbacks, which default to doing nothing. As a data class, its equality also compares the
 * callback lambdas.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy

data class GrowthChatUiAdapter(
    val masterEnabled: Boolean,
    val emptyStateEnabled: Boolean,
    val generalShareEnabled: Boolean,
    val directCreateEnabled: Boolean,
    val directClaimEnabled: Boolean,
    val persistentPendingInvite: Boolean,
    val inventoryReady: Boolean,
    val copy: ContactGrowthFirstRunCopy,
    val onDirectInviteRequested: () -> Unit = {},
    val onDirectInviteScanned: (GrowthDirectInviteLink) -> Unit = {},
)
