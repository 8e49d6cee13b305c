/*
 * Turns an inbound identity resolution into the pair of owner addresses used for caching and
 * storage. It accepts a remote avatar manifest only when the manifest matches that resolution.
 * Addresses must already be trimmed and lowercased; input in any other format is rejected rather
 * than normalized.
 */
package com.alnemex.android.profile

import com.alnemex.android.push.ProfileAvatarManifest
import com.alnemex.android.wallet.identity.InboundWalletIdentityProfileResolution
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import java.util.Locale

object AlneMexProfileInboundPolicy {
  private val acceptedModes = setOf(
    WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
    WalletIdentitySurfaceBindingMode.LegacyUnknownContact,
    WalletIdentitySurfaceBindingMode.ContactCurrent,
    WalletIdentitySurfaceBindingMode.ContactGracePrevious
  )

  /**
   * Returns null for empty or unnormalized addresses, such as " AB", and for binding modes outside
   * acceptedModes.
   */
  fun owners(resolution: InboundWalletIdentityProfileResolution): AlneMexProfileInboundOwners? {
    val wireOwner = resolution.wireOwnerAddress.normalizedAddress()
    val stableOwner = resolution.stablePeerAddress.normalizedAddress()
    if (
      wireOwner.isEmpty() ||
      stableOwner.isEmpty() ||
      resolution.wireOwnerAddress != wireOwner ||
      resolution.stablePeerAddress != stableOwner ||
      resolution.mode !in acceptedModes
    ) {
      return null
    }
    return AlneMexProfileInboundOwners(
      wireCacheOwnerAddress = wireOwner,
      stableStorageOwnerAddress = stableOwner
    )
  }

  /**
   * The queried address, the manifest owner and the resolution's wire owner must all be the same
   * normalized value. The resulting avatar is stored under the stable owner, not the wire owner,
   * and has no local image path yet.
   */
  fun remoteAvatar(
    queriedWireOwnerAddress: String,
    manifest: ProfileAvatarManifest,
    resolution: InboundWalletIdentityProfileResolution
  ): AlneMexRemoteProfileAvatar? {
    val queriedWireOwner = queriedWireOwnerAddress.normalizedAddress()
    val manifestWireOwner = manifest.ownerAddress.normalizedAddress()
    val owners = owners(resolution) ?: return null
    if (
      queriedWireOwner.isEmpty() ||
      queriedWireOwnerAddress != queriedWireOwner ||
      manifest.ownerAddress != manifestWireOwner ||
      queriedWireOwner != owners.wireCacheOwnerAddress ||
      manifestWireOwner != queriedWireOwner
    ) {
      return null
    }
    // An unsigned timestamp above Long.MAX_VALUE cannot become a Long, so the manifest is
    // rejected.
    val updatedAtMs = manifest.updatedAtMs.takeIf { value -> value <= Long.MAX_VALUE.toULong() }
      ?.toLong()
      ?: return null
    return AlneMexRemoteProfileAvatar(
      ownerAddress = owners.stableStorageOwnerAddress,
      emoji = manifest.emoji,
      fileReferenceJson = manifest.fileReferenceJson,
      localImagePath = null,
      updatedAtMillis = updatedAtMs
    )
  }

  private fun String.normalizedAddress(): String = trim().lowercase(Locale.US)
}
