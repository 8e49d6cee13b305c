/*
 * Bundles what a pending-invite screen needs: localized copy, preview state, an optional error,
 * the offered actions, optional verified-owner details, and callbacks for an action or dismissal.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthPendingPreviewAction
import com.alnemex.android.growth.GrowthPendingPreviewError
import com.alnemex.android.growth.GrowthPendingPreviewState
import com.alnemex.android.i18n.ContactGrowthPendingInviteCopy

data class GrowthPendingInviteUiAdapter(
    val copy: ContactGrowthPendingInviteCopy,
    val state: GrowthPendingPreviewState,
    val error: GrowthPendingPreviewError?,
    val actions: List<GrowthPendingPreviewAction>,
    val verifiedOwnerLabel: String? = null,
    val verifiedOwnerDisplayName: String? = null,
    val verifiedOwnerAvatar: GrowthDirectInviteAvatarUi? = null,
    val onAction: (GrowthPendingPreviewAction) -> Unit,
    val onDismiss: () -> Unit,
)
