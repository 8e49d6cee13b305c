/*
 * Renders the body of the contact invite scanner dialog. When camera access is granted, it shows
 * the scanner in a fixed-height black rounded panel. Otherwise, it shows a permission prompt.
 * Every callback and shared mutable state is passed unchanged to ContactInviteScannerContent, so
 * this function only decides what is visible. The status line reads the same state the scanner
 * receives, so a message set there appears under either branch.
 */
package com.alnemex.android.ui.wallet

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2

@Composable
internal fun ColumnScope.ContactInviteScannerDialogContent(
  cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  cameraGranted: MutableState<Boolean>,
  hapticFeedback: HapticFeedback,
  scannerMode: ContactInviteScannerMode,
  expectedAddressNetwork: CoreNetwork,
  onDismiss: () -> Unit,
  onScannedAddress: (String) -> Unit,
  status: MutableState<String?>,
  scannerResetKey: MutableState<Int>,
  growthGeneralInviteMenuState: GrowthGeneralInviteMenuState,
  onDirectInviteScanned: (GrowthDirectInviteLink) -> Unit,
  onScannedInvite: (ContactInviteV2) -> Unit,
  onAuthQrScanned: (String) -> Unit,
  ignoredQrValues: MutableState<Set<String>>,
) {
  // Reading cameraGranted.value here subscribes this composable to it, so it recomposes into the
  // scanner branch once something sets the state to true.
  if (cameraGranted.value) {
    Surface(
      modifier = Modifier
        .fillMaxWidth()
        .height(380.dp),
      color = Color.Black,
      shape = RoundedCornerShape(22.dp),
    ) {
      // Passing the MutableState objects, rather than their values, lets the scanner write status,
      // the reset key and ignored QR values back into state the caller also holds.
      ContactInviteScannerContent(
        hapticFeedback = hapticFeedback,
        scannerMode = scannerMode,
        expectedAddressNetwork = expectedAddressNetwork,
        onDismiss = onDismiss,
        onScannedAddress = onScannedAddress,
        status = status,
        scannerResetKey = scannerResetKey,
        growthGeneralInviteMenuState = growthGeneralInviteMenuState,
        onDirectInviteScanned = onDirectInviteScanned,
        onScannedInvite = onScannedInvite,
        onAuthQrScanned = onAuthQrScanned,
        ignoredQrValues = ignoredQrValues,
      )
    }
  } else {
    Text(
      alnemexText("Kamera-Berechtigung fehlt."),
      color = Color.White.copy(alpha = 0.78f),
      style = MaterialTheme.typography.bodyMedium,
    )
    // Launching the CAMERA request only asks the system for the permission. This button never
    // changes cameraGranted itself, so the dialog stays on this prompt until that state is updated
    // elsewhere.
    OutlinedButton(
      modifier = Modifier.fillMaxWidth(),
      onClick = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
    ) {
      Text(alnemexText("Berechtigung erlauben"))
    }
  }
  // A null status adds nothing. Any non-null message adds a small text below the scanner or the
  // prompt.
  status.value?.let { message ->
    Text(
      message,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
