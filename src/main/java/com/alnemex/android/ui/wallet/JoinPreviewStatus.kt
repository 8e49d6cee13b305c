/*
 * Fetches a join-code preview and reports the outcome through a shared status state that the
 * caller's UI can read. The Groups feature gate is checked first: when it is off, the feature's
 * unavailable message is written and no request is made. On success the status shows a group title
 * built from the preview and the preview is returned. Any other failure becomes a join error
 * message.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.features.AlneMexFeatureGate
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JoinPreviewStatus(
    private val groupActionStatus: MutableState<in String>,
    private val groupMessagingUseCase: GroupMessagingUseCase
) {
    suspend operator fun invoke(input: String): GroupsFastFeedJoinPreview? {
        if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
            setGroupActionStatus(
                groupActionStatus = groupActionStatus,
                message = AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups)
            )
            return null
        }
        // Every path that returns sets a status message. Null means the gate or a thrown error stopped the
        // preview.
        return try {
            // Runs the use case on the IO dispatcher so the request does not block the calling
            // thread.
            val result = withContext(Dispatchers.IO) {
                groupMessagingUseCase.previewJoinCode(input)
            }
            setGroupActionStatus(
                groupActionStatus = groupActionStatus,
                message = groupPresentationTitle(result.groupId, result.titleHint, result.groupId)
            )
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            setGroupActionStatus(
                groupActionStatus = groupActionStatus,
                message = groupJoinActionErrorMessage(error)
            )
            null
        }
    }
}
