/*
 * Fills the test-and-save button with a small spinner while the test runs, otherwise with its
 * localized label.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.TestAndSaveLabel(isTesting: MutableState<Boolean>) {
    // Reading isTesting.value subscribes this composable to the state, so the label swaps back
    // when the flag changes.
    if (isTesting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(alnemexText("Pruefen und speichern"))
    }
}
