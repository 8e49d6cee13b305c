/*
 * Wraps the avatar broadcast as a suspend call. The context, current wallet, contacts,
 * conversations and saved local profile settings are fixed at construction, and invoking it
 * returns the Int from broadcastProfileAvatarUpdate unchanged.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.profile.AlneMexLocalProfileSettings
import com.alnemex.android.profile.broadcastProfileAvatarUpdate
import com.alnemex.android.wallet.WalletSummary

internal class PublishProfileAvatarLambda(
    private val context: Context,
    private val currentWallet: WalletSummary?,
    private val contacts: List<ContactEntity>,
    private val conversations: List<ConversationEntity>,
    private val saved: AlneMexLocalProfileSettings
) {
    suspend operator fun invoke(): Int = broadcastProfileAvatarUpdate(context, currentWallet, contacts, conversations, saved)
}
