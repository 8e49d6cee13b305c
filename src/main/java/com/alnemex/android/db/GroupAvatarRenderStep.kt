/*
 * Turns group avatar blob rows into render models, decoding each row's compact bytes for the given
 * cache scope and using a retained bitmap when a row has no compact bytes or the decode yields
 * null. The models are remembered in the repository only while that scope is still current;
 * otherwise an empty list is returned.
 */
package com.alnemex.android.db

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class GroupAvatarRenderStep(
  private val bitmapScope: SqlPresentationBitmapCacheScope,
  private val repository: TimelinePresentationRepository,
) {
  suspend operator fun invoke(
    rows: List<GroupAvatarPresentationBlobRow>,
  ): List<GroupAvatarPresentationRenderModel> {
    // Checking for cancellation once per row lets a cancelled caller stop between decodes instead
    // of finishing the whole list.
    val models = rows.map { row ->
      currentCoroutineContext().ensureActive()
      val identity =
        repository.groupAvatarBitmapIdentity(row, row.compactBytes)
      val bitmapResult = row.compactBytes?.let { compact ->
        SqlPresentationBitmapMemory.decode(
          identity = requireNotNull(identity),
          bytes = compact,
          surface = SqlPresentationBitmapSurface.Avatar,
          expectedScope = bitmapScope,
        )
      }
      GroupAvatarPresentationRenderModel(
        row = row,
        avatarBitmap = bitmapResult
          ?: SqlPresentationBitmapMemory.retained(
          identity = identity,
          surface = SqlPresentationBitmapSurface.Avatar,
          expectedScope = bitmapScope,
        ),
      )
    }
    // Models decoded for a cache scope that is no longer current are dropped.
    if (SqlPresentationBitmapMemory.isCurrent(bitmapScope)) {
      repository.rememberGroupAvatarRows(models, bitmapScope)
    } else {
      return emptyList()
    }
    return models
  }
}
