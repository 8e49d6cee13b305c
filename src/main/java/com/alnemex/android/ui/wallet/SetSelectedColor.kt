/*
 * Function object that writes a picked color into the shared selectedColor state, which its
 * readers observe.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class SetSelectedColor(
    private val selectedColor: MutableState<Color>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        selectedColor.value = color
    }
}
