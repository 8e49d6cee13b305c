/*
 * Builds the scrollable body of the contact profile hub dialog for the route now visible. One
 * Column, tagged with that route's test tag, first shows the identity chip and then the content
 * that a when over ContactProfileHubRoute picks. The Decision branch hands its choices back
 * through callbacks. The only route change made here is to NewToAlneMex, through onRouteChange.
 * The invite flags are combined with inviteEnabled before they reach the new-contact screen.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.ContactProfileHubCopy

internal class ContactProfileHubDialogContent(
    private val visibleRoute: ContactProfileHubRoute,
    private val copy: ContactProfileHubCopy,
    private val identityName: String,
    private val avatarSqlBitmap: SqlCompactBitmap?,
    private val avatarEmoji: String?,
    private val contactEnabled: Boolean,
    private val inviteEnabled: Boolean,
    private val onOpenExistingAlneMex: () -> Unit,
    private val onRouteChange: (ContactProfileHubRoute) -> Unit,
    private val onOpenAddressOnly: () -> Unit,
    private val directInviteAvailable: Boolean,
    private val recommendationAvailable: Boolean,
    private val onCreatePersonalInvite: () -> Unit,
    private val onRecommendAlneMex: () -> Unit
) {
    @Composable
    @Suppress("LongMethod")
    operator fun ColumnScope.invoke() {
        // Padding comes after verticalScroll, so the 28dp bottom gap sits inside the scrolled
        // content and only shows once the user scrolls to the end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag(visibleRoute.testTag)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ContactProfileIdentityChip(
                copy = copy,
                identityName = identityName,
                bitmap = avatarSqlBitmap,
                avatarEmoji = avatarEmoji
            )

            when (visibleRoute) {
                ContactProfileHubRoute.Decision -> ContactProfileHubDecision(
                    copy = copy,
                    showExisting = contactEnabled,
                    showNew = inviteEnabled,
                    onExistingAlneMex = onOpenExistingAlneMex,
                    onNewToAlneMex = { onRouteChange(ContactProfileHubRoute.NewToAlneMex) },
                    onAddressOnly = onOpenAddressOnly
                )
                // This route shows only the identity chip here.
                ContactProfileHubRoute.ExistingAlneMex -> {}
                ContactProfileHubRoute.NewToAlneMex -> ContactProfileHubNewContact(
                    copy = copy,
                    identityName = identityName,
                    directInviteAvailable = inviteEnabled && directInviteAvailable,
                    recommendationAvailable = inviteEnabled && recommendationAvailable,
                    onCreatePersonalInvite = onCreatePersonalInvite,
                    onRecommendAlneMex = onRecommendAlneMex
                )
                // This route shows only the identity chip here.
                ContactProfileHubRoute.AddressOnly -> {}
            }
        }
    }
}
