package com.alnemex.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexNight
import com.alnemex.android.ui.theme.AlneMexTheme

/**
 * Returns true when the intent was never handled, or when the saved flag belongs to another
 * process instance. A null saved id never equals the current id, so it also counts as unhandled.
 */
internal fun shouldHandleLaunchIntent(
    savedLaunchIntentHandled: Boolean,
    savedProcessInstanceId: String?,
    currentProcessInstanceId: String,
): Boolean = !savedLaunchIntentHandled || savedProcessInstanceId != currentProcessInstanceId

@Composable
private fun AlneMexStartupHandoffLoadingScreen() {
    // An empty full-screen surface in the night color, with no content while the startup handoff
    // is pending.
    Surface(modifier = Modifier.fillMaxSize(), color = AlneMexNight) {}
}

// API 33 (Android 13) and up get the first value; older versions fall back to the second flag.
internal fun alnemexWindowPrivacyPolicy(
    sdkInt: Int,
    backgroundPrivacyEnabled: Boolean,
    sensitiveContentVisible: Boolean,
): AlneMexWindowPrivacyPolicy = AlneMexWindowPrivacyPolicy(
    if (sdkInt >= 33) !backgroundPrivacyEnabled && !sensitiveContentVisible else null,
    sensitiveContentVisible || (sdkInt < 33 && backgroundPrivacyEnabled),
)

@Composable
private fun AlneMexLockedScreen(
    needsDeviceSecurity: Boolean,
    onUnlock: () -> Unit,
    onOpenSecuritySettings: () -> Unit,
) {
    // The title is reused below as the pane title, so both always change together.
    val title = stringResource(
        if (needsDeviceSecurity) {
            R.string.app_lock_device_security_required_title
        } else {
            R.string.app_lock_locked_title
        },
    )
    val body = stringResource(
        if (needsDeviceSecurity) {
            R.string.app_lock_device_security_required_body
        } else {
            R.string.app_lock_locked_body
        },
    )
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val blockingInteraction = remember { MutableInteractionSource() }

    // Back is consumed while the lock screen is shown.
    BackHandler(enabled = true) {}
    // Runs once when the lock screen enters composition. It drops focus and hides the keyboard so
    // a field behind the lock stops taking input.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Alpha is forced to 1 so nothing behind the lock screen can show through, even if the theme
    // background is translucent.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background.copy(alpha = 1f),
    ) {
        // The pane title names this pane for accessibility services. The traversal group keeps the
        // title, body and buttons together in reading order.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    paneTitle = title
                    isTraversalGroup = true
                },
            contentAlignment = Alignment.Center,
        ) {
            // Swallows touches so nothing behind the lock screen can be reached.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = blockingInteraction,
                        indication = null,
                        onClick = {},
                    )
                    .clearAndSetSemantics {},
            )

            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(
                    body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = onUnlock) {
                    Text(stringResource(R.string.app_lock_unlock_action))
                }
                // The settings shortcut appears only when device security is required. The plain
                // locked state offers unlock alone.
                if (needsDeviceSecurity) {
                    Button(onClick = onOpenSecuritySettings) {
                        Text(stringResource(R.string.app_lock_open_security_settings))
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun AlneMexAppPreview() {
    AlneMexTheme {
        AlneMexApp(
            SecureAlneMexStore.create(DemoAlneMexApi(), UnavailableKeyDerivationService, UnavailablePlatformSecurityService),
            Modifier.padding(0.dp),
        )
    }
}
