/*
 * One owner's draft text, tagged with the generation it was stored under.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerMainDraftSnapshot(
    val ownerKey: String,
    val generation: Long,
    val text: String
)
