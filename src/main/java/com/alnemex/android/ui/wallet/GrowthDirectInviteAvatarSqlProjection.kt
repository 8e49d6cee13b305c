package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.growth.DirectInviteProductResult
import java.util.Locale

/**
 * Compose state holder, so composables reading these properties recompose when a projection is
 * applied.
 */
internal class GrowthDirectInviteAvatarSqlProjection {
    var localSqlAvatar by mutableStateOf<ProfileAvatarPresentationRenderModel?>(null)
        private set

    private var remoteSqlAvatarsByAddress by mutableStateOf<Map<String, ProfileAvatarPresentationRenderModel>>(emptyMap())

    var localDirectInviteAvatar by mutableStateOf<GrowthDirectInviteAvatarUi?>(null)
        private set

    var verifiedOwnerAvatar by mutableStateOf<GrowthDirectInviteAvatarUi?>(null)
        private set

    private var resolvedLocalDisplayName by mutableStateOf("")

    val localDisplayName: String
        get() = resolvedLocalDisplayName

    internal fun applySqlProjection(
        normalizedWalletScope: String,
        knsDisplayDomain: String?,
        localAvatar: ProfileAvatarPresentationRenderModel?,
        remoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
        verifiedOwnerPreview: DirectInviteProductResult.VerifiedPreview?
    ) {
        // Both SQL snapshots are stored before the avatar UI is rebuilt, because the two update
        // calls below read these fields rather than the arguments.
        localSqlAvatar = localAvatar
        remoteSqlAvatarsByAddress = remoteAvatarsByAddress
        val displayName = growthDirectInviteDisplayName(
            localAvatar?.row?.displayName,
            knsDisplayDomain,
            normalizedWalletScope
        )
        resolvedLocalDisplayName = displayName
        updateLocalDirectInviteAvatar(displayName)
        updateVerifiedOwnerAvatar(verifiedOwnerPreview)
    }

    fun updateLocalDirectInviteAvatar(displayName: String) {
        localDirectInviteAvatar = avatarUi(
            displayName = displayName,
            avatar = localSqlAvatar
        )
    }

    fun updateVerifiedOwnerAvatar(preview: DirectInviteProductResult.VerifiedPreview?) {
        // A null preview clears the owner avatar. An owner missing from the remote map still gets
        // a UI with its display name but no image.
        verifiedOwnerAvatar = preview?.let {
            avatarUi(
                displayName = it.ownerDisplayName,
                // Remote avatars are keyed by the trimmed, lower-cased owner address.
                avatar = remoteSqlAvatarsByAddress[it.ownerAddress.trim().lowercase(Locale.US)]
            )
        }
    }

    fun clearVerifiedOwnerAvatar() {
        verifiedOwnerAvatar = null
    }

    /**
     * With no avatar row, the emoji falls back from avatarEmoji to emoji, and revisionCounter
     * becomes 0. The display name is still kept.
     */
    private fun avatarUi(
        displayName: String?,
        avatar: ProfileAvatarPresentationRenderModel?
    ): GrowthDirectInviteAvatarUi =
        GrowthDirectInviteAvatarUi(
            displayName = displayName,
            imageBytes = avatar?.avatarBitmap,
            fallbackEmoji = avatar?.row?.avatarEmoji ?: avatar?.row?.emoji,
            revisionCounter = avatar?.row?.revisionCounter ?: 0L
        )
}
