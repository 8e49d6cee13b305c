/*
 * Builds the profile avatar stream for one cache scope. It observes avatar blob rows for the
 * wallet scope, presentation scope and owners, then decodes each row's compact bytes or falls back
 * to a retained bitmap. mapLatest cancels a decode pass that is still running when newer rows
 * arrive. Models are remembered, and emitted, only while the cache scope is still current. A
 * lambda that returns the repository's retained models is passed to emitSqlPresentationScopeSeed.
 */
package com.alnemex.android.db

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest

internal class ProfileAvatarsFlatMapLatest(
  private val repository: TimelinePresentationRepository,
  private val normalizedWalletScope: String,
  private val presentationScope: String,
  private val normalizedOwners: List<String>,
) {
  suspend operator fun invoke(
    collector: FlowCollector<List<ProfileAvatarPresentationRenderModel>>,
    value: Any?,
  ) {
            // This cast is unchecked, so a value that is not a SqlPresentationBitmapCacheScope
            // fails with ClassCastException.
            val bitmapScope = value as SqlPresentationBitmapCacheScope
            collector.emitAll(
              repository.database.presentationAssetDao()
                .observeProfileAvatarBlobs(
                  normalizedWalletScope,
                  presentationScope,
                  normalizedOwners,
                )
                .mapLatest { rows ->
                  val models =
                    rows.map { row ->
                      currentCoroutineContext().ensureActive()
                      // The identity is computed even for rows without compact bytes, because the
                      // retained lookup below takes it too, possibly as null.
                      val identity =
                        repository.profileAvatarBitmapIdentity(
                          row,
                          row.compactBytes,
                        )
                      // If a row has compact bytes but its identity is null, requireNotNull throws
                      // IllegalArgumentException and ends this mapping.
                      val bitmapResult = row.compactBytes?.let { compact ->
                        SqlPresentationBitmapMemory.decode(
                          identity = requireNotNull(identity),
                          bytes = compact,
                          surface = SqlPresentationBitmapSurface.Avatar,
                          expectedScope = bitmapScope,
                        )
                      }
                      ProfileAvatarPresentationRenderModel(
                        row = row,
                        avatarBitmap =
                          bitmapResult
                            ?: SqlPresentationBitmapMemory.retained(
                            identity = identity,
                            surface = SqlPresentationBitmapSurface.Avatar,
                            expectedScope = bitmapScope,
                          ),
                      )
                    }
                  // Models decoded for a cache scope that is no longer current are dropped.
                  if (SqlPresentationBitmapMemory.isCurrent(bitmapScope)) {
                    repository.rememberProfileAvatarRows(
                      models,
                      bitmapScope,
                    )
                    models
                  } else {
                    // A stale scope yields an empty list, so models bound to an outdated cache are
                    // never emitted.
                    emptyList()
                  }
                }
                .emitSqlPresentationScopeSeed {
                  repository.retainedProfileAvatarModels(
                    normalizedWalletScope,
                    presentationScope,
                    normalizedOwners,
                    bitmapScope,
                  )
                },
            )
  }
}
