/*
 * Plain description of a text send intent, built by GrowthGeneralInviteShareIntentContract.spec.
 */
package com.alnemex.android.growth

data class GrowthGeneralInviteShareIntentSpec(
    val action: String,
    val mimeType: String,
    val textExtraName: String,
    val text: String,
    val chooserTitle: String,
)
