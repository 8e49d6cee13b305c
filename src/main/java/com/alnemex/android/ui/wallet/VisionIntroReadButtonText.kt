package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alnemex.android.R

/**
 * Unlike its siblings, this reads an Android string resource, so the text follows resource
 * localization rather than alnemexText.
 */
@Composable
fun RowScope.VisionIntroReadButtonText() {
    Text(stringResource(R.string.vision_intro_read))
}
