/*
 * Keeps Compose state holding display data for the local wallet's avatar and for the verified
 * invite owner's avatar, built from SQL profile rows and an optional KNS domain. The composable
 * normalizes both addresses, watches the database and repository through flows, and hands each new
 * set of values to the projection from a LaunchedEffect. applySqlProjection stores the raw rows
 * first and then rebuilds both avatar UI values from them. A separate suspend function forces a
 * manifest sync and a KNS avatar refresh for the owner, so the watched rows can change later.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.growth.DirectInviteProductResult
import java.util.Locale
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.TimelinePresentationRepository
import com.alnemex.android.profile.AlneMexKnsAvatarMaterializer
import com.alnemex.android.profile.AlneMexProfileAvatarManifestSyncer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOf

internal class GrowthDirectInviteAvatarSqlProjection {
    var localSqlAvatar by mutableStateOf<ProfileAvatarPresentationRenderModel?>(null)
        private set

    /**
     * Keys are owner addresses trimmed and lower-cased with Locale.US, which is the same form
     * updateVerifiedOwnerAvatar uses to look up the owner.
     */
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
        // Both fields must be set before the update calls below, because those calls read
        // localSqlAvatar and remoteSqlAvatarsByAddress rather than the arguments.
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

    /**
     * A null preview clears the owner avatar. An owner with no matching remote row still gets a
     * value with its display name, a null bitmap and emoji, and revision 0.
     */
    fun updateVerifiedOwnerAvatar(preview: DirectInviteProductResult.VerifiedPreview?) {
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
     * The emoji comes from avatarEmoji first and falls back to emoji. The revision is 0 when there
     * is no row.
     */
    private fun avatarUi(
        displayName: String?,
        avatar: ProfileAvatarPresentationRenderModel?
    ): GrowthDirectInviteAvatarUi =
        GrowthDirectInviteAvatarUi(
            displayName = displayName.orEmpty(),
            sqlBitmap = avatar?.avatarBitmap,
            emoji = avatar?.row?.avatarEmoji ?: avatar?.row?.emoji,
            revision = avatar?.row?.revisionCounter ?: 0L
        )
}

@Composable
internal fun rememberGrowthDirectInviteAvatarSqlProjection(
    context: Context,
    walletAddress: String?,
    preview: DirectInviteProductResult.VerifiedPreview?,
): GrowthDirectInviteAvatarSqlProjection {
    val projection = remember { GrowthDirectInviteAvatarSqlProjection() }
    val normalizedWalletAddress = walletAddress.orEmpty().trim().lowercase(Locale.US)
    // An empty or blank owner address becomes null, so the remote query below gets an empty owner
    // list.
    val normalizedOwnerAddress = preview?.ownerAddress.orEmpty().trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
    val database = remember(context) { AlneMexDatabaseProvider.get(context.applicationContext) }
    val repository = remember(database) { TimelinePresentationRepository(database) }
    val knsDisplayDomain by remember(database, normalizedWalletAddress) {
        // With no wallet address, the domain stays null and the KNS cache DAO is not queried.
        if (normalizedWalletAddress.isEmpty()) {
            flowOf<String?>(null)
        } else {
            database.knsProfileCacheDao().observePrimaryDomain(normalizedWalletAddress)
        }
    }.collectAsState(initial = null)
    val localAvatars by remember(repository, normalizedWalletAddress) {
        repository.observeProfileAvatars(normalizedWalletAddress, presentationScope = "local", ownerAddresses = listOf(normalizedWalletAddress).filter { it.isNotEmpty() })
    }.collectAsState(initial = emptyList())
    val localAvatar = remember(localAvatars, normalizedWalletAddress) {
        // The match is case-insensitive after trimming, so a row stored with different letter case
        // or surrounding spaces still counts as the local avatar.
        localAvatars.firstOrNull { it.row.ownerAddress.trim().equals(normalizedWalletAddress, ignoreCase = true) }
    }
    val remoteAvatars by remember(repository, normalizedWalletAddress, normalizedOwnerAddress) {
        repository.observeProfileAvatars(
            normalizedWalletAddress,
            presentationScope = "remote",
            ownerAddresses = listOfNotNull(normalizedOwnerAddress),
        )
    }.collectAsState(initial = emptyList())
    val remoteAvatarsByAddress = remember(remoteAvatars) {
        remoteAvatars.associateBy { it.row.ownerAddress.trim().lowercase(Locale.US) }
    }
    // The effect restarts whenever any key changes and reapplies the full projection, so both
    // avatars follow the latest rows and preview.
    LaunchedEffect(normalizedWalletAddress, knsDisplayDomain, localAvatar, remoteAvatarsByAddress, preview) {
        projection.applySqlProjection(normalizedWalletAddress, knsDisplayDomain, localAvatar, remoteAvatarsByAddress, preview)
    }
    return projection
}

/**
 * The order of choice is the local name, then the KNS domain, then the address. A 42-character
 * address is shortened to its first 12 characters, "...", and its last 6, giving 21 characters. An
 * address of 24 characters or fewer is kept whole.
 */
internal fun growthDirectInviteDisplayName(localDisplayName: String?, knsDisplayDomain: String?, walletAddress: String): String =
    localDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        ?: knsDisplayDomain?.trim()?.takeIf { it.isNotEmpty() }
        ?: walletAddress.trim().let { address ->
            if (address.length <= 24) address else "${address.take(12)}...${address.takeLast(6)}"
        }

internal suspend fun refreshGrowthDirectInviteVerifiedOwnerAvatar(context: Context, preview: DirectInviteProductResult.VerifiedPreview) {
    withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Each step is wrapped on its own, so a failing manifest sync does not stop the KNS
        // refresh, and errors from either step are dropped.
        runCatching {
            AlneMexProfileAvatarManifestSyncer(appContext).syncAddress(preview.ownerAddress, force = true)
        }
        runCatching {
            AlneMexKnsAvatarMaterializer(appContext).refresh(preview.ownerAddress)
        }
    }
}
