package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText

@Composable
fun ComposableSingletonsChatListUi1() {
    // The tint is fixed to white, so the icon ignores the theme's content color. The description
    // goes through alnemexText for accessibility.
    Icon(Icons.Filled.PersonAdd, alnemexText("Kontakt hinzufuegen"), tint = Color.White)
}
