package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.alnemex.android.i18n.alnemexText

private class SecondaryActionLabel(private val state: ChatSpecialMessageState) : (RowScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // The localized default is used only when the title is null. A blank title is shown as it
        // is.
        Text(state.secondaryActionTitle ?: alnemexText("Ablehnen"))
    }
}
