/*
 * Decides how the fullscreen SQL gallery seeds, resolves and renders media, keeping each result
 * tied to the exact source identity it was asked for. A presentation row gives a local render
 * authority only for a ready-like status and a non-blank path. It gives a warm image cache key
 * only when identity, digest and file size all check out. Seeding and resolving turn ordinary
 * exceptions into null but rethrow cancellation, and the publish and clear checks compare request
 * and viewer identities.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.TimelinePresentationSourceKey
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal const val fullscreenSqlGalleryItemLimit = 2_000
internal const val fullscreenSqlGalleryBlobWindow = 24
internal const val fullscreenSqlGalleryRetainedThumbnailLimit = 32
internal const val fullscreenWarmImageRetainedLimit = 4
/**
 * Sizes are written as multiples of 1,048,576 bytes, so this is 32 MiB and the poster limit below
 * is 16 MiB.
 */
internal const val fullscreenWarmImageRetainedBytes = 32L * 1_048_576L
internal const val fullscreenSqlPagePosterRetainedLimit = 8
internal const val fullscreenSqlPagePosterRetainedBytes = 16L * 1_048_576L
internal const val fullscreenSqlGalleryResolvedMediaLimit = 24
internal const val fullscreenSqlGalleryRailPrefetchRadius = 2

private val fullscreenVerifiedSha256Regex = Regex("^[0-9a-f]{64}$")

internal fun fullscreenPendingMediaVisual(
  hasSqlPoster: Boolean,
  failed: Boolean,
): FullscreenPendingMediaVisual = when {
  hasSqlPoster -> FullscreenPendingMediaVisual.SqlPoster
  failed -> FullscreenPendingMediaVisual.Failure
  else -> FullscreenPendingMediaVisual.Loading
}

internal fun fullscreenWarmImageCacheKey(
  identity: FullscreenSqlMediaIdentity,
  presentation: TimelinePayloadPresentationEntity,
  localPath: String,
): FullscreenWarmImageCacheKey? {
  // A row for another source or revision cannot vouch for this identity's file, so no key is made.
  if (
    identity.sourceKind != presentation.sourceKind ||
    identity.sourceId != presentation.sourceId ||
    identity.sourceRevision != presentation.sourceRevision
  ) return null
  // The digest is trimmed and lowercased before matching, so anything but exactly 64 hex digits
  // gives null.
  val normalizedSha256Hex = presentation.sha256Hex
    ?.trim()
    ?.lowercase(Locale.US)
    ?.takeIf { it.matches(fullscreenVerifiedSha256Regex) }
    ?: return null
  val file = File(localPath)
  if (!file.isFile || !file.canRead()) return null
  val sizeBytes = file.length()
  // Empty files are rejected, and a recorded size must equal the length on disk; a null recorded
  // size skips that check. Path, length and modification time go into the key, so a rewritten file
  // gives a different key.
  if (sizeBytes <= 0L || presentation.sizeBytes?.let { it != sizeBytes } == true) return null
  return FullscreenWarmImageCacheKey(
    identity = identity,
    file = FullscreenVerifiedFileFingerprint(
      absolutePath = file.absolutePath,
      byteCount = sizeBytes,
      lastModifiedMillis = file.lastModified(),
      verifiedSha256Hex = normalizedSha256Hex,
    ),
  )
}

/**
 * A failing seed is reported through onFailure and becomes null, so the gallery opens without it;
 * cancellation is rethrown so the coroutine still stops.
 */
internal suspend fun <T> bestEffortFullscreenSqlGallerySeed(
  seed: suspend () -> T?,
  onFailure: (Exception) -> Unit,
): T? = try {
  seed()
} catch (cancelled: CancellationException) {
  throw cancelled
} catch (failure: Exception) {
  onFailure(failure)
  null
}

/**
 * A null viewer identity never equals the opened one, so nothing is published once the viewer has
 * closed.
 */
internal fun shouldPublishFullscreenSqlGallerySeed(
  openedIdentity: FullscreenSqlMediaIdentity,
  currentViewerIdentity: FullscreenSqlMediaIdentity?,
  sourceRemainsCurrent: Boolean,
): Boolean = sourceRemainsCurrent && currentViewerIdentity == openedIdentity

/**
 * Only the request that completed is cleared, and only when its animation did not finish or the
 * item that settled is not its target.
 */
internal fun shouldClearFullscreenThumbnailPagerRequest(
  currentRequest: FullscreenThumbnailPagerRequest?,
  completedRequest: FullscreenThumbnailPagerRequest,
  animationCompleted: Boolean,
  settledIdentity: FullscreenSqlMediaIdentity?,
): Boolean = currentRequest == completedRequest && (
  !animationCompleted || settledIdentity != completedRequest.identity
)

internal fun TimelinePayloadPresentationEntity.fullscreenSqlLocalRenderAuthority():
  FullscreenSqlLocalRenderAuthority? {
  // The status is compared after trimming and lowercasing; a null or blank status or path gives no
  // authority.
  val materializationStatus = materializationStatus?.trim()?.lowercase(Locale.US)
    ?.takeIf(String::isNotEmpty) ?: return null
  if (
    materializationStatus !in setOf(
      "ready",
      "ready_inline_sql",
      "ready_local_sql",
      "thumbnail_debt",
    )
  ) {
    return null
  }
  val localPath = localPath?.trim()?.takeIf(String::isNotEmpty) ?: return null
  return FullscreenSqlLocalRenderAuthority(
    identity = FullscreenSqlMediaIdentity(sourceKind, sourceId, sourceRevision),
    localPath = localPath,
    materializationRevision = materializationRevision,
  )
}

internal fun FullscreenSqlGalleryItem.sqlLocalRenderAuthority():
  FullscreenSqlLocalRenderAuthority? {
  // The authority takes its identity from the row, so it is dropped when the row names a different
  // source than the item.
  val authority = presentation.fullscreenSqlLocalRenderAuthority() ?: return null
  return authority.takeIf { it.identity == identity }
}

/**
 * Unlike the authority check, this compares the raw status exactly, with no trimming or
 * lowercasing.
 */
internal fun FullscreenSqlGalleryItem.hasTerminalCompactThumbnailFailure(): Boolean =
  sqlThumbnail == null && presentation.materializationStatus == "thumbnail_debt"

internal suspend fun <T> resolveFullscreenSqlMediaWithExactAuthority(
  requestedIdentity: FullscreenSqlMediaIdentity,
  catalogIdentities: Collection<FullscreenSqlMediaIdentity>,
  resolve: suspend () -> T?,
  identityOf: (T) -> FullscreenSqlMediaIdentity,
): T? {
  val result = try {
    resolve()
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (_: Exception) {
    null
  }
  // This throws if the coroutine was cancelled while resolve ran, so a late result is never
  // published.
  coroutineContext.ensureActive()
  return result?.takeIf {
    FullscreenSqlGalleryInteractionAuthorityPolicy.resolvedResultCanPublish(
      requestedIdentity = requestedIdentity,
      resolvedIdentity = identityOf(it),
      catalogIdentities = catalogIdentities,
    )
  }
}

/** The timeline presentation source behind a gallery item, by which its bitmap overlay is found. */
internal fun presentationSourceKey(item: FullscreenSqlGalleryItem): TimelinePresentationSourceKey =
  TimelinePresentationSourceKey(item.presentation.sourceKind, item.presentation.sourceId)
