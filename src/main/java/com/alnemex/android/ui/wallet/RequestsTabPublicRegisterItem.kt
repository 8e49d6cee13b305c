/*
 * Places the public-register column inside an expandable section so it can be used as a lazy list
 * item. The section's expanded value is read from the shared expandedRequestSectionState, and
 * onExpandedChange writes back whatever value the section reports. All other states and data pass
 * straight through to RequestsTabPublicRegisterColumn.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable

import com.alnemex.android.i18n.alnemexText

// Öffentliches Register in AlneMexGlassExpandableSection.
internal class RequestsTabPublicRegisterItem(
    private val expandedRequestSectionState: androidx.compose.runtime.MutableState<String>,
    private val publicRegisterQueryState: androidx.compose.runtime.MutableState<String>,
    private val publicRegisterLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val publicRegisterStatusState: androidx.compose.runtime.MutableState<String?>,
    private val publicRegisterEntriesState: androidx.compose.runtime.MutableState<List<com.alnemex.android.chat.PublicContactRegisterEntry>>,
    private val wallet: com.alnemex.android.wallet.WalletSummary?,
    private val sqlRemoteAvatarsByAddress: Map<String, com.alnemex.android.db.ProfileAvatarPresentationRenderModel>,
    private val requests: List<com.alnemex.android.db.ContactRequestEntity>,
    private val isBusy: Boolean,
    private val actions: ContactRequestUiCallbacks,
) {
    /**
     * The lazy item scope is received here but the body does not use it.
     */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
    AlneMexGlassExpandableSection(
        sectionKey = "requests-public-register",
        title = alnemexText("Profile finden"),
        subtitle = alnemexText("Fuer Kontaktanfragen an gefundene Profile ist KAS-Guthaben fuer die Netzwerkgebuehr erforderlich."),
        expanded = expandedRequestSectionState.value,
        onExpandedChange = { expandedRequestSectionState.value = it },
    ) {
    // A new column instance is built on each recomposition of the section content. It is invoked
    // with the content receiver this as its ColumnScope, so the column's children land inside the
    // section.
    RequestsTabPublicRegisterColumn(
        publicRegisterQueryState = publicRegisterQueryState,
        publicRegisterLoadingState = publicRegisterLoadingState,
        publicRegisterStatusState = publicRegisterStatusState,
        publicRegisterEntriesState = publicRegisterEntriesState,
        wallet = wallet,
        sqlRemoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
        requests = requests,
        isBusy = isBusy,
        actions = actions,
    ).invoke(this)
    }
    }
}
