/*
 * Draws the wallpaper behind a direct chat from three inputs: per-peer chat preferences loaded off
 * the main thread, the peer's profile avatar taken from the shared avatar snapshot runtime, and
 * the global skin. All three go to the wallpaper resolver, whose result feeds the background
 * composable. The avatar helper registers interest in one peer under a per-composition consumer id
 * and withdraws it when the avatar is hidden or the composition leaves. Addresses are trimmed and
 * lowercased first, so blank ones count as absent.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.profile.AlneMexProfileAvatarMaterialization
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshot
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime
import com.alnemex.android.profile.AlneMexResolvedProfileAvatar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val alneMexProfileAvatarWallpaperRotationDegrees = 0f

@Composable
internal fun AlneMexActiveChatWallpaper(
    modifier: Modifier,
    context: Context,
    ownerAddress: String?,
    peerAddress: String?,
    isAvatarShown: Boolean,
    globalSkin: ChatWallpaperSkin,
    preferencesStore: ContactChatPreferencesStore,
    wallpaperKey: Int,
    useCustomWallpaper: Boolean,
    variant: Int
) {
    // New keys create a fresh null state, so the previous peer's preferences are not drawn while
    // the new ones load.
    val preferences = remember(wallpaperKey, peerAddress, preferencesStore) {
        mutableStateOf<ContactChatPreferences?>(null)
    }
    LaunchedEffect(peerAddress, wallpaperKey, preferencesStore) {
        // A null or blank peer address yields null preferences without touching the store.
        preferences.value = normalizedWallpaperOwner(peerAddress)?.let { owner ->
            withContext(Dispatchers.IO) {
                // A failing load is treated the same as having no saved preferences.
                runCatching {
                    preferencesStore.load(owner)
                }.getOrNull()
            }
        }
    }
    // The avatar is only requested when both the custom wallpaper and the avatar are enabled;
    // otherwise the visual is null.
    val avatarVisual = rememberPeerAvatarWallpaperVisual(
        context = context,
        ownerAddress = ownerAddress,
        peerAddress = peerAddress,
        isAvatarShown = useCustomWallpaper && isAvatarShown
    )
    val presentation = remember(
        preferences.value,
        globalSkin,
        avatarVisual,
        isAvatarShown,
        useCustomWallpaper,
        variant
    ) {
        // The brightness percent for the avatar wallpaper is taken from variant.
        AlneMexDirectChatWallpaperResolver.resolve(
            isDirectChat = isAvatarShown,
            globalSkin = globalSkin,
            preferences = preferences.value,
            peerAvatar = avatarVisual,
            profileAvatarWallpaperEnabled = useCustomWallpaper,
            profileAvatarWallpaperBrightnessPercent = variant
        )
    }
    AlneMexWallpaperBackground(
        modifier = modifier,
        skin = presentation.skin,
        preferences = presentation.customImage,
        layer = presentation.profileAvatar
    )
}

@Composable
internal fun rememberPeerAvatarWallpaperVisual(
    context: Context,
    ownerAddress: String?,
    peerAddress: String?,
    isAvatarShown: Boolean
): AlneMexPeerAvatarWallpaperVisual? {
    val applicationContext = remember(context) { context.applicationContext }
    val owner = normalizedWallpaperOwner(ownerAddress)
    val peer = normalizedWallpaperOwner(peerAddress)
    // Identity object giving each composition its own avatar-interest consumer id.
    val consumerIdentity = remember {
        Any()
    }
    // Built once per composition, so the id stays stable across recompositions and matches in the
    // dispose call.
    val consumerId = remember(consumerIdentity) {
        "direct-chat-wallpaper:${System.identityHashCode(consumerIdentity)}"
    }
    DisposableEffect(applicationContext, owner, peer, isAvatarShown, consumerId) {
        // Installs the runtime before any interest is added or removed.
        AlneMexProfileAvatarSnapshotRuntime.install(applicationContext)
        if (isAvatarShown && owner != null && peer != null) {
            AlneMexProfileAvatarSnapshotRuntime.updateInterests(
                consumerId = consumerId,
                walletAddress = owner,
                stableOwnerAddresses = setOf(peer),
                fallbackLabels = mapOf(peer to peer)
            )
        } else {
            // Clears any interest this consumer holds while the avatar is hidden or an address is
            // missing.
            AlneMexProfileAvatarSnapshotRuntime.removeInterests(consumerId)
        }
        onDispose {
            AlneMexProfileAvatarSnapshotRuntime.removeInterests(consumerId)
        }
    }

    val snapshot: AlneMexProfileAvatarSnapshot = AlneMexProfileAvatarSnapshotRuntime.snapshots.collectAsState().value
    // A snapshot belonging to another wallet is ignored, so its avatars never show for this owner.
    val ownerSnapshot = snapshot.takeIf {
        isAvatarShown && owner != null && peer != null && it.walletAddress == owner
    }
    // Looks the avatar up by the normalized peer address, the same key registered above.
    val avatar = peer?.let { ownerSnapshot?.remoteByAddress?.get(it) }
    return remember(avatar, isAvatarShown) {
        if (isAvatarShown) {
            resolvePeerAvatarWallpaperVisual(avatar)
        } else {
            null
        }
    }
}

/**
 * Returns null for a missing avatar or one materialized as Missing; otherwise it builds the visual
 * and sanitizes it with the predicate, which by default treats every path as readable.
 */
internal fun resolvePeerAvatarWallpaperVisual(
    avatar: AlneMexResolvedProfileAvatar?,
    isReadableLocalImage: (String) -> Boolean = { true }
): AlneMexPeerAvatarWallpaperVisual? {
    return when {
        avatar == null -> null
        avatar.materialization == AlneMexProfileAvatarMaterialization.Missing -> null
        else -> AlneMexPeerAvatarWallpaperVisual(
            imagePath = avatar.canonicalImagePath,
            emoji = avatar.emoji
        ).sanitized(isReadableLocalImage)
    }
}

/**
 * For example, " 0xAB " becomes "0xab", while "   " becomes null.
 */
private fun normalizedWallpaperOwner(address: String?): String? =
    address?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
