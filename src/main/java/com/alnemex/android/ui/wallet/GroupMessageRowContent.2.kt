package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.GroupMessageEntity

/** Metadaten-Zeile einer Gruppen-Nachricht; bei ausgehenden Nachrichten ohne Autor. */
internal class GroupMessageRowContent(
    private val authorName: String,
    private val message: GroupMessageEntity,
    private val isOutbound: Boolean,
    private val outboxStatus: String,
    private val readReceiptCount: Int,
    private val readReceiptRequiredCount: Int,
    private val secondaryTextColor: Color,
) {
    /**
     * Every value is fixed at construction, so a changed status or receipt count needs a new
     * instance.
     */
    @Composable
    operator fun invoke() {
        // Outbound rows pass a null author so the user's own messages show no author name.
        GroupMessageMetadataRow(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            authorName = if (isOutbound) null else authorName,
            createdAt = message.createdAtMillis,
            isOutbound = isOutbound,
            outboxStatus = outboxStatus,
            txId = message.txId,
            readReceiptCount = readReceiptCount,
            readReceiptRequiredCount = readReceiptRequiredCount,
            secondaryTextColor = secondaryTextColor,
        )
    }
}
