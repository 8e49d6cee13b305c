/*
 * Submits a group join request for a previewed input and turns the result into a UI outcome. Once
 * the Groups feature gate passes, the status shows a progress message and the request runs on the
 * IO dispatcher. The status is then updated to say whether the group opened or a join request was
 * sent. A gate refusal or any failure returns null and leaves an explanatory status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.features.AlneMexFeatureGate
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.i18n.alnemexText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JoinSubmit(
    private val columnScope: ColumnScope,
    private val groupActionStatus: MutableState<in String>,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val groupMessageDraft: MutableState<String>
) {
    suspend operator fun invoke(
        input: String,
        preview: GroupsFastFeedJoinPreview,
        ingressOperationId: String
    ): GroupJoinSubmissionResult? {
        if (!AlneMexFeatureGate.isEnabled(AlneMexFeature.Groups)) {
            setGroupActionStatus(
                groupActionStatus = groupActionStatus,
                message = AlneMexFeatureGate.unavailableMessage(AlneMexFeature.Groups)
            )
            return null
        }
        return try {
            setGroupActionStatus(groupActionStatus, alnemexText("Gruppenlink wird geoeffnet..."))
            val result = withContext(Dispatchers.IO) {
                groupMessagingUseCase.requestGroupJoin(
                    input = input,
                    preview = preview,
                    ingressOperationId = ingressOperationId
                )
            }
            val group = result.group
            // A non-null group in the enqueued result yields Opened with its id; otherwise only
            // the request was sent and RequestSent is returned.
            val submissionResult = if (group != null) {
                setGroupActionStatus(groupActionStatus, alnemexText("Gruppe geoeffnet."))
                GroupJoinSubmissionResult.Opened(group.groupId)
            } else {
                setGroupActionStatus(groupActionStatus, alnemexText("Beitrittsanfrage gesendet."))
                GroupJoinSubmissionResult.RequestSent
            }
            // Cleared only after a successful request, so a failed submission keeps the user's
            // draft.
            setGroupMessageDraft(groupMessageDraft, "")
            submissionResult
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
