/*
 * Small pieces for the requests tab. Thin readers and setters wrap MutableState access, so callers
 * pass the state and a value. Three composables draw the muted empty-section line, a metric pill
 * with the value above its label, and a status chip.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.i18n.alnemexText

/** The action ("accept", "reject", ...) that is running for a request card, or null. */
internal fun MutableState<String?>.readPendingAction(): String? = value

/**
 * A muted line shown in place of an empty list.
 */
@Composable
internal fun RequestEmptyText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The value is drawn larger and semi-bold above its smaller label, inside a rounded surface that
 * takes the caller's modifier.
 */
@Composable
internal fun RequestMetricPill(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A stored status value gets its label; any other text (an action override) is shown as is. */
@Composable
internal fun RequestStatusChip(status: String) {
    // Text that canonical does not recognise takes the null branch and is shown unchanged.
    val label = when (ContactRequestStatus.canonical(status)) {
        ContactRequestStatus.Pending -> alnemexText("Offen")
        ContactRequestStatus.Accepted -> alnemexText("Angenommen")
        ContactRequestStatus.Rejected -> alnemexText("Abgelehnt")
        ContactRequestStatus.Retracted -> alnemexText("Zurueckgezogen")
        ContactRequestStatus.Expired -> alnemexText("Abgelaufen")
        null -> status
    }
    // RoundedCornerShape(50) means 50 percent of the height, which gives the chip fully round
    // ends.
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** The key of the requests tab section that is open ("" when none). */
internal fun requestsTabExpandedSection(expandedRequestSection: MutableState<String>): String = expandedRequestSection.value

/**
 * The overload with a key writes the open section; passing "" closes them all.
 */
internal fun requestsTabExpandedSection(expandedRequestSection: MutableState<String>, sectionKey: String) {
    expandedRequestSection.value = sectionKey
}

/**
 * This setter and those below it only assign; none of them trims or checks the value.
 */
internal fun requestsTabSetOwnRegisterLoading(isOwnRegisterLoading: MutableState<Boolean>, loading: Boolean) {
    isOwnRegisterLoading.value = loading
}

internal fun requestsTabSetOwnPublicRegisterEntry(
    ownPublicRegisterEntry: MutableState<PublicContactRegisterEntry?>,
    entry: PublicContactRegisterEntry?,
) {
    ownPublicRegisterEntry.value = entry
}

internal fun requestsTabSetPublishDisplayName(publishDisplayName: MutableState<String>, value: String) {
    publishDisplayName.value = value
}

internal fun requestsTabSetPublishBio(publishBio: MutableState<String>, value: String) {
    publishBio.value = value
}

internal fun requestsTabSetPublishIsPublic(publishIsPublic: MutableState<Boolean>, value: Boolean) {
    publishIsPublic.value = value
}

internal fun requestsTabSetPublishDraftEdited(publishDraftEdited: MutableState<Boolean>, value: Boolean) {
    publishDraftEdited.value = value
}

internal fun requestsTabSetPublishStatus(publishStatus: MutableState<String>, value: String) {
    publishStatus.value = value
}
