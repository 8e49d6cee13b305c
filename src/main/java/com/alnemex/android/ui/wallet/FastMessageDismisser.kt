/*
 * Hands one fast message entity, with the application context, to the notification presenter's
 * read-message dismissal call.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.push.AlneMexNotificationPresenter

private class FastMessageDismisser(
    private val controller: ChatAttachmentController
) {
    operator fun invoke(entity: FastMessageEntity) {
        AlneMexNotificationPresenter.dismissReadFastMessage(controller.context.applicationContext, entity)
    }
}
