/*
 * Maps named icons to Material vectors and hands them out as painters, and holds a shared dim text
 * colour.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

/** The app's named icons. */
internal enum class AlneMexIcon(val vector: ImageVector) {
    Close(Icons.Filled.Close),
}

/**
 * The painter is remembered per vector, so recomposition reuses it instead of building a new one.
 */
@Composable
internal fun alnemexIcon(icon: AlneMexIcon): Painter = rememberVectorPainter(icon.vector)

/** Shared text colours of the dark glass dialogs. */
internal object KBColors {
    // This is white at 60% opacity.
    val TextDim = Color.White.copy(alpha = 0.6f)
}
