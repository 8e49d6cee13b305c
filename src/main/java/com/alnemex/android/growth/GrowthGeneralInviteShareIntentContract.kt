/*
 * Turns a share payload into a plain description of an Android send intent, using the platform's
 * standard SEND action and text extra names. Text, chooser title and MIME type are copied from the
 * payload unchanged.
 */
package com.alnemex.android.growth

object GrowthGeneralInviteShareIntentContract {
    const val actionSend: String = "android.intent.action.SEND"
    const val extraText: String = "android.intent.extra.TEXT"

    fun spec(payload: GrowthGeneralInviteSharePayload): GrowthGeneralInviteShareIntentSpec =
        GrowthGeneralInviteShareIntentSpec(
            action = actionSend,
            mimeType = payload.mimeType,
            textExtraName = extraText,
            text = payload.text,
            chooserTitle = payload.chooserTitle,
        )
}
