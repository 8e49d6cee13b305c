/*
 * Shows a black update-required dialog whose texts all come from the given copy, and opens the
 * app's Play listing. The dialog only forwards its button clicks and outside dismissal to
 * callbacks. The opener is separate, so a caller can invoke it from onUpdate.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.ContactGrowthRuntimeUpdateCopy

@Composable
internal fun GrowthDirectInviteUpdateRequiredDialog(
    copy: ContactGrowthRuntimeUpdateCopy,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    // Back, outside taps and the later button all call onDismiss, so callers cannot tell them
    // apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text(copy.update)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(copy.later)
            }
        },
        title = { Text(copy.title) },
        text = { Text(copy.body) },
        containerColor = Color.Black,
        tonalElevation = 0.dp,
    )
}

internal const val alneMexGooglePlayMarketUri: String = "market://details?id=com.alnemex.app"

internal const val alneMexGooglePlayWebUrl: String =
    "https://play.google.com/store/apps/details?id=com.alnemex.app"

/**
 * Limits the market intent to this package, so only the Play Store app can handle the market URI.
 */
private const val googlePlayPackage = "com.android.vending"

/** Tries the Play Store app first, then the web listing; true once one of them starts. */
internal fun openAlneMexGooglePlayForDirectInviteUpdate(context: Context): Boolean {
    val marketIntent =
        Intent(Intent.ACTION_VIEW, Uri.parse(alneMexGooglePlayMarketUri))
            .setPackage(googlePlayPackage)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val webIntent =
        Intent(Intent.ACTION_VIEW, Uri.parse(alneMexGooglePlayWebUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // Stops at the first intent that starts without throwing. If the Play Store is absent,
    // startActivity throws, runCatching records a failure and the web intent is tried. The result
    // is false only when both fail.
    return listOf(marketIntent, webIntent).any { intent ->
        runCatching { context.startActivity(intent) }.isSuccess
    }
}
