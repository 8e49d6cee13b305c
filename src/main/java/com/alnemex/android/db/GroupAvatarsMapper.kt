package com.alnemex.android.db

/** Renders one emitted list of group avatar blob rows for a bitmap cache scope. */
internal class GroupAvatarsMapper(
    private val repository: TimelinePresentationRepository,
    private val scope: SqlPresentationBitmapCacheScope,
) : suspend (List<GroupAvatarPresentationBlobRow>) -> List<GroupAvatarPresentationRenderModel> {
    override suspend fun invoke(rows: List<GroupAvatarPresentationBlobRow>): List<GroupAvatarPresentationRenderModel> =
        GroupAvatarRenderStep(scope, repository)(rows)
}

/** The group avatars retained for these groups in this bitmap cache scope, shown before the first read. */
internal class GroupAvatarsSeedProvider(
    private val repository: TimelinePresentationRepository,
    private val normalizedGroupIds: List<String>,
    private val scope: SqlPresentationBitmapCacheScope,
) : () -> List<GroupAvatarPresentationRenderModel> {
    override fun invoke(): List<GroupAvatarPresentationRenderModel> =
        repository.retainedGroupAvatarModels(normalizedGroupIds, scope)
}
