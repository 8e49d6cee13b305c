/*
 * Shows, inside a lazy list item, an expandable section where the user edits, reloads and
 * publishes their own public contact register profile. The class keeps no state of its own: every
 * value lives in MutableState holders passed in and shared with the caller, so whatever this
 * section writes is seen wherever those holders are read. Editing any draft field sets
 * publishDraftEdited. Reload launches RequestsOwnRegisterLoader in the supplied scope, and publish
 * goes through actions.runOnChainAction into publishPublicContactProfile. Once an own entry
 * exists, it is shown as a row under the editor with the local avatar.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.chat.PublicContactRegisterPublishService
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Public Contact Register: own entry section
internal class OwnRegisterItem(
    private val expandedRequestSection: MutableState<String>,
    private val ownPublicRegisterEntry: MutableState<PublicContactRegisterEntry?>,
    private val wallet: WalletSummary?,
    private val publishDisplayName: MutableState<String>,
    private val publishDraftEdited: MutableState<Boolean>,
    private val publishBio: MutableState<String>,
    private val publishIsPublic: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isOwnRegisterLoading: MutableState<Boolean>,
    private val publishStatus: MutableState<String>,
    private val actions: ContactRequestUiCallbacks,
    private val isPublishingRegisterProfile: MutableState<Boolean>,
    private val publicRegisterPublishService: PublicContactRegisterPublishService,
    private val walletRepository: WalletRepository,
    private val publicRegisterQuery: MutableState<String>,
    private val publicRegisterClient: IndexerChatClient,
    private val publicRegisterEntries: MutableState<List<PublicContactRegisterEntry>>,
    private val sqlOwnAvatar: ProfileAvatarPresentationRenderModel?,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from a lazy list item; reading
     * the holders' .value during composition makes the section recompose when any of them changes.
     */
    @Composable
    fun LazyItemScope.Content() {
        val label = "Mich auffindbar machen".alnemexText()
        // If the entry or its profile is null, the subtitle is just the "not findable" text;
        // otherwise the status word follows isPublic and the display name is appended, e.g.
        // isPublic = true with displayName "X" gives the findable text, " · ", then "X".
        val subtitle = ownPublicRegisterEntry.value?.profile?.let { displayedProfile ->
            if (displayedProfile.isPublic) {
                "${"Auffindbar".alnemexText()} · ${displayedProfile.displayName}"
            } else {
                "${"Nicht auffindbar".alnemexText()} · ${displayedProfile.displayName}"
            }
        } ?: "Nicht auffindbar".alnemexText()
        // expandedRequestSection is a single string shared by the request sections; this section
        // passes its own key with it and writes the new value back through the setter.
        val expanded = expandedRequestSection.value
        AlneMexGlassExpandableSection(
            "requests-public-register-own",
            label,
            subtitle,
            expanded,
            { expandedRequestSection.value = it },
        ) {
            // Without a wallet only a notice is shown; in the else branch the private val is
            // smart-cast to non-null, which the loader and publish calls rely on.
            if (wallet == null) {
                RequestEmptyText("Wallet fehlt.".alnemexText())
            } else {
                PublicContactRegisterOwnProfileEditor(
                    publishDisplayName.value,
                    publishBio.value,
                    publishIsPublic.value,
                    ownPublicRegisterEntry.value?.profile,
                    publishStatus.value,
                    isOwnRegisterLoading.value,
                    isPublishingRegisterProfile.value,
                    {
                        // Every field edit also sets publishDraftEdited, a holder the loader and
                        // the publish call both receive.
                        publishDisplayName.value = it
                        publishDraftEdited.value = true
                    },
                    {
                        publishBio.value = it
                        publishDraftEdited.value = true
                    },
                    {
                        publishIsPublic.value = it
                        publishDraftEdited.value = true
                    },
                    {
                        // Loading runs as a coroutine in the caller's scope instead of during
                        // composition; the loader writes its results back through the loading,
                        // entry, draft and status holders it is given.
                        scope.launch {
                            RequestsOwnRegisterLoader(
                                isOwnRegisterLoading,
                                publicRegisterClient,
                                wallet,
                                ownPublicRegisterEntry,
                                publishDisplayName,
                                publishBio,
                                publishIsPublic,
                                publishDraftEdited,
                                publishStatus,
                            ).load()
                        }
                    },
                    {
                        // The publish work runs through the on-chain action wrapper, which toggles the busy flag
                        actions.runOnChainAction(
                            { isPublishingRegisterProfile.value = it },
                        ) {
                            // Besides the draft and own-entry holders, publishing gets the
                            // register search query and result list, so it can reach state shared
                            // with the register search.
                            publishPublicContactProfile(
                                publishStatus,
                                publicRegisterPublishService,
                                walletRepository,
                                publishDisplayName,
                                publishBio,
                                publishIsPublic,
                                wallet,
                                publicRegisterClient,
                                ownPublicRegisterEntry,
                                publishDraftEdited,
                                publicRegisterQuery,
                                publicRegisterEntries,
                            )
                        }
                    },
                )
                // Copied into a local val so the null check smart-casts; a MutableState's value
                // cannot be smart-cast directly.
                val ownEntry = ownPublicRegisterEntry.value
                if (ownEntry != null) {
                    // The emoji prefers row.avatarEmoji, then row.emoji, and is null when there is
                    // no sqlOwnAvatar.
                    PublicContactRegisterEntryRow(
                        ownEntry,
                        null,
                        true,
                        actions,
                        sqlOwnAvatar?.avatarBitmap,
                        sqlOwnAvatar?.row?.avatarEmoji ?: sqlOwnAvatar?.row?.emoji,
                        "Dein Eintrag".alnemexText(),
                    )
                }
            }
        }
    }
}
