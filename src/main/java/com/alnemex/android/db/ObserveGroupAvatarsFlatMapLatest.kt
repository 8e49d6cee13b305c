/*
 * Streams render models for a set of group avatars. Blob rows observed for the given group ids are
 * mapped by GroupAvatarsMapper, and mapLatest cancels any unfinished mapping when newer rows
 * arrive. The flow is then seeded through GroupAvatarsSeedProvider, and both helpers share the
 * repository and bitmap cache scope passed to invoke.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest

internal class ObserveGroupAvatarsFlatMapLatest(
    private val repository: TimelinePresentationRepository,
    private val normalizedGroupIds: List<String>,
) : suspend (FlowCollector<List<GroupAvatarPresentationRenderModel>>, com.alnemex.android.db.SqlPresentationBitmapCacheScope) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<List<GroupAvatarPresentationRenderModel>>, scope: com.alnemex.android.db.SqlPresentationBitmapCacheScope) {
        // The same id list feeds both the DAO query and the seed provider, so both work on the
        // same groups.
        flowCollector.emitAll(
                repository.database.presentationAssetDao()
                    .observeGroupAvatarBlobs(normalizedGroupIds)
                    .mapLatest(
                        GroupAvatarsMapper(
                            repository = repository,
                            scope = scope,
                        ),
                    )
                    .emitSqlPresentationScopeSeed(
                        GroupAvatarsSeedProvider(
                            repository = repository,
                            normalizedGroupIds = normalizedGroupIds,
                            scope = scope,
                        ),
                    ),
        )
    }
}
