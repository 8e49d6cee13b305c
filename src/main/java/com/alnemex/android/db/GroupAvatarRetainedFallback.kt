/*
 * Supplies, as a no-argument function, the group avatar models that the repository retains for a
 * fixed list of group ids and a fixed cache scope.
 */
package com.alnemex.android.db

internal class GroupAvatarRetainedFallback(
  private val repository: TimelinePresentationRepository,
  private val normalizedGroupIds: List<String>,
  private val bitmapScope: SqlPresentationBitmapCacheScope,
) : () -> List<GroupAvatarPresentationRenderModel> {
  override fun invoke(): List<GroupAvatarPresentationRenderModel> =
    repository.retainedGroupAvatarModels(normalizedGroupIds, bitmapScope)
}
