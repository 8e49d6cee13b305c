/*
 * Publishes the wallet owner's contact profile to a public register and then refreshes the
 * register list shown on screen. The suspend function writes progress and outcome text into
 * publishStatus and runs the publish call inside runCatching. On success it records the own entry,
 * clears the draft-edited flag, refetches entries and filters them with the matching helper so the
 * list agrees with the current query. A publish failure only sets a localized error status and
 * leaves the other states untouched.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.chat.PublicContactRegisterPublishService
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * Draft values are read once, when publish is called, and every result is written back into the
 * passed MutableStates, so the caller's UI observes the changes directly.
 */
internal suspend fun ColumnScope.publishPublicContactProfile(
    publishStatus: MutableState<String>,
    publicRegisterPublishService: PublicContactRegisterPublishService,
    walletRepository: WalletRepository,
    publishDisplayName: MutableState<String>,
    publishBio: MutableState<String>,
    publishIsPublic: MutableState<Boolean>,
    wallet: WalletSummary,
    publicRegisterClient: IndexerChatClient,
    ownPublicRegisterEntry: MutableState<PublicContactRegisterEntry?>,
    publishDraftEdited: MutableState<Boolean>,
    publicRegisterQuery: MutableState<String>,
    publicRegisterEntries: MutableState<List<PublicContactRegisterEntry>>
) {
    // This progress text stays visible until the success or failure branch below replaces it.
    publishStatus.value = alnemexText("Profil wird gespeichert...")
                                    // runCatching catches any Throwable from publish, including
                                    // cancellation, and routes it to onFailure; the refetch inside
                                    // onSuccess is outside this wrapper, so its errors are not
                                    // turned into a status message.
                                    val published = runCatching {
                                        publicRegisterPublishService.publish(
                                            walletRepository = walletRepository,
                                            displayName = publishDisplayName.value,
                                            bio = publishBio.value,
                                            isPublic = publishIsPublic.value
                                        )
                                    }
                                    // The own entry is built locally rather than fetched, so
                                    // blockTime comes from the device clock, not from the
                                    // transaction.
                                    published.onSuccess { result ->
                                        ownPublicRegisterEntry.value =
                                            PublicContactRegisterEntry(
                                                ownerAddress = wallet.address,
                                                txId = result.txId,
                                                blockTime = System.currentTimeMillis(),
                                                profile = result.profile
                                            )
                                        // Clearing the flag marks the just-saved values as no
                                        // longer differing from the published profile.
                                        publishDraftEdited.value = false
                                        // The wording follows the isPublic flag of the returned
                                        // profile rather than the requested one; take(12) shortens
                                        // a 64-character id to its first 12 characters plus "...",
                                        // while shorter ids appear whole.
                                        publishStatus.value =
                                            if (result.profile.isPublic) {
                                                alnemexText("Auffindbar gespeichert") + ": " + result.txId.take(12) + "..."
                                            } else {
                                                alnemexText("Nicht auffindbar gespeichert") + ": " + result.txId.take(12) + "..."
                                            }
                                        // Queries shorter than 4 characters are not sent; a larger page is fetched instead.
                                        val query = publicRegisterQuery.value.trim().takeIf { it.length >= 4 }
                                        // For example, " ab " trims to "ab" (length 2), so query
                                        // is null and limit is 200; "alice" is sent with limit 80.
                                        val limit = if (publicRegisterQuery.value.trim().length >= 4) 80 else 200
                                        val entries = publicRegisterClient.fetchPublicContactRegister(
                                            query = query,
                                            limit = limit
                                        )
                                        // The local filter narrows the larger unfiltered page
                                        // fetched for short queries, such as "ab", and keeps every
                                        // entry when the query is blank.
                                        publicRegisterEntries.value =
                                            entries.filter {
                                                publicContactRegisterEntryMatchesQuery(
                                                    entry = it,
                                                    query = publicRegisterQuery.value.trim()
                                                )
                                            }
                                    }.onFailure { error ->
                                        publishStatus.value =
                                            error.localizedUiError("Profil konnte nicht gespeichert werden.")
                                    }
}

/** A blank query matches every entry; otherwise name, bio, tags or address must contain it, ignoring case. */
internal fun publicContactRegisterEntryMatchesQuery(entry: PublicContactRegisterEntry, query: String): Boolean {
    // Whitespace-only queries count as blank too.
    if (query.isBlank()) return true
    val profile = entry.profile
    // A null bio becomes an empty string, which can never contain a non-blank query; tags are
    // appended so that each one is checked on its own.
    return (listOf(profile.displayName, profile.bio.orEmpty(), entry.ownerAddress) + profile.tags)
        .any { it.contains(query, ignoreCase = true) }
}
