/*
 * Renders the growth invite UI: a "more" menu card, a welcome or recommendation dialog, and a
 * helper that opens the system share chooser. The menu card reads its state from a composition
 * local and shows only when that state carries copy, so a provider must sit higher in the tree for
 * the entry to appear. The card and the dialog both wrap their content in a layout-direction
 * provider driven by the copy's RTL flag.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.alnemex.android.growth.GrowthGeneralInviteDestination
import com.alnemex.android.growth.GrowthGeneralInviteShareIntentContract
import com.alnemex.android.growth.GrowthGeneralInviteSharePayload
import com.alnemex.android.i18n.ContactGrowthGeneralInviteCopy

/**
 * Reading this outside any provider yields the disabled state, whose null copy makes the menu
 * entry render nothing.
 */
internal val LocalGrowthGeneralInviteMenuState: ProvidableCompositionLocal<GrowthGeneralInviteMenuState> =
  staticCompositionLocalOf { GrowthGeneralInviteMenuState.disabled }

@Composable
internal fun GrowthGeneralInviteMenuEntry() {
  val state = LocalGrowthGeneralInviteMenuState.current
  // With no copy the function returns before composing anything, so the menu has no placeholder or
  // empty card.
  val copy = state.copy ?: return
  GrowthGeneralInviteLayoutDirection(copy) {
    AlneMexGrowthMoreDestinationCard(
      label = copy.shareAction,
      summary = copy.menuSummary,
      icon = Icons.Filled.Share,
      onClick = state.onShare,
    )
  }
}

@Composable
internal fun GrowthGeneralInviteDialog(
  destination: GrowthGeneralInviteDestination,
  copy: ContactGrowthGeneralInviteCopy,
  onDismiss: () -> Unit,
  onShare: () -> Unit,
) {
  // Hidden composes nothing; Welcome and every other non-hidden destination get the dialog, with
  // Welcome deciding the title and confirm button.
  if (destination == GrowthGeneralInviteDestination.Hidden) return
  // In welcome mode the confirm button shows the start label and only dismisses; otherwise it
  // shows the share label and calls onShare. The dismiss button always calls onDismiss.
  val welcome = destination == GrowthGeneralInviteDestination.Welcome
  GrowthGeneralInviteLayoutDirection(copy) {
    // The container is black with zero tonal elevation, which is why the title and body
    // composables below set their text to white.
    AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = if (welcome) onDismiss else onShare) {
          Text(if (welcome) copy.startAction else copy.shareAction)
        }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) {
          Text(copy.dismiss)
        }
      },
      title = { GrowthGeneralInviteDialogTitle(welcome = welcome, copy = copy) },
      text = { GrowthGeneralInviteDialogText(copy = copy) },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
  }
}

/**
 * Returns true once the chooser activity has been started, not when anything has been shared. Any
 * exception inside runCatching, whether from building the spec or from startActivity, shows
 * unavailableText as a short toast and returns false.
 */
internal fun launchGrowthGeneralInviteShare(
  context: Context,
  payload: GrowthGeneralInviteSharePayload,
  unavailableText: String,
): Boolean =
  runCatching {
    val spec = GrowthGeneralInviteShareIntentContract.spec(payload)
    val send =
      Intent(spec.action).apply {
        type = spec.mimeType
        putExtra(spec.textExtraName, spec.text)
      }
    context.startActivity(Intent.createChooser(send, spec.chooserTitle))
    true
  }.getOrElse {
    Toast.makeText(context, unavailableText, Toast.LENGTH_SHORT).show()
    false
  }

@Composable
private fun GrowthGeneralInviteLayoutDirection(
  copy: ContactGrowthGeneralInviteCopy,
  content: @Composable () -> Unit,
) {
  // Only the content passed in sees this direction; callers outside keep their own.
  CompositionLocalProvider(
    LocalLayoutDirection provides if (copy.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    content = content,
  )
}

/**
 * What the "more" menu's invite entry shows; without copy the entry stays hidden. onOpenFromScan
 * opens the invite flow when a scanned code is an install invite.
 */
internal data class GrowthGeneralInviteMenuState(
  val copy: ContactGrowthGeneralInviteCopy?,
  val onShare: () -> Unit,
  val onOpenFromScan: () -> Unit = onShare,
) {
  companion object {
    /**
     * Both callbacks are no-ops here, because onOpenFromScan defaults to the same empty onShare.
     */
    val disabled = GrowthGeneralInviteMenuState(copy = null, onShare = {})
  }
}

@Composable
private fun GrowthGeneralInviteDialogTitle(welcome: Boolean, copy: ContactGrowthGeneralInviteCopy) {
  Text(if (welcome) copy.welcomeTitle else copy.recommendationTitle, color = Color.White)
}

@Composable
private fun GrowthGeneralInviteDialogText(copy: ContactGrowthGeneralInviteCopy) {
  Text(copy.body, color = Color.White)
}

@Composable
internal fun AlneMexGrowthMoreDestinationCard(
  label: String,
  summary: String,
  icon: ImageVector,
  onClick: () -> Unit,
) {
  // The whole full-width surface is the click target, so tapping the icon or either text line
  // calls onClick.
  Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // A null description makes the icon decorative, leaving the label and summary text to
      // describe the card.
      Icon(icon, contentDescription = null)
      // Weight 1 lets the text column take all the width left after the 14 dp padding, the icon
      // and the 12 dp gap.
      Column(Modifier.weight(1f)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        Text(summary, style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}
