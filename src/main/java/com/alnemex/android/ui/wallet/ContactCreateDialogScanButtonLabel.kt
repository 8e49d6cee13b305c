/*
 * Draws the content of the scan button: a QR scanner icon, a small gap, and then a label. The
 * label text comes from the hub copy when there is no active invite, and from a fixed translated
 * string when there is one.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2

class ContactCreateDialogScanButtonLabel(
    private val profileHubCopy: ContactProfileHubCopy,
    private val activeInvite: MutableState<ContactInviteV2?>,
) {
    @Composable
    operator fun invoke(outlinedButton: RowScope) {
        // The icon has a null content description, so screen readers announce only the text label
        // next to it.
        Icon(
            Icons.Filled.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // A 6 dp spacer keeps the 18 dp icon from touching the label.
        Spacer(Modifier.size(6.dp))
        Text(
            if (activeInvite.value ==
                null
            ) {
                profileHubCopy.get(ContactProfileHubTextKey.AddressScan)
            } else {
                alnemexText("QR scannen")
            },
        )
    }

}
