/*
 * Builds two Compose settings panels: one picks a haptic strength per feedback channel, the other
 * controls device-protection options and the app-lock timeout. Each panel loads its settings from
 * a store once, keeps them in Compose state, and writes them back through a LaunchedEffect keyed
 * on that state. Every chip click fires a General-channel haptic, then assigns a new settings
 * value, which triggers the save. The protection panel also tracks whether the device is secure,
 * refreshing that flag on resume. It uses the flag to gate which options are selected, enabled or
 * shown, and offers a route to system security settings.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alnemex.android.R
import com.alnemex.android.security.AlneMexAppLockTimeout
import com.alnemex.android.security.AlneMexDeviceSecuritySettingsNavigator
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import com.alnemex.android.settings.AlneMexHapticFeedbackSettingsStore
import com.alnemex.android.settings.AlneMexHapticFeedbackStrength

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlneMexHapticFeedbackPanel() {
    val context = LocalContext.current
    // Keyed on context, so a new store is created only when the composition's context changes. The
    // store is given the application context rather than the local one.
    val settingsStore = remember(context) { AlneMexHapticFeedbackSettingsStore(context.applicationContext) }
    // load() runs once per store instance. Edits after that live in this state and reach storage
    // only through the effect below.
    var settings by remember(settingsStore) { mutableStateOf(settingsStore.load()) }

    // Runs on first composition, which saves the loaded value back. It runs again each time
    // settings is replaced with a value that compares unequal to the previous one.
    LaunchedEffect(settings) {
        settingsStore.save(settings)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = stringResource(R.string.haptic_feedback_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Builds one block per channel, each with its own row of strength chips. Whichever chip's
        // strength equals strengthFor(channel) is marked selected.
        AlneMexHapticFeedbackChannel.entries.forEach { channel ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = channel.label(context),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = channel.description(context),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The click haptic always uses the General channel, even when another channel
                    // is being edited. withStrength replaces the whole settings value, so the save
                    // effect restarts.
                    AlneMexHapticFeedbackStrength.entries.forEach { strength ->
                        FilterChip(
                            selected = settings.strengthFor(channel) == strength,
                            onClick = {
                                AlneMexActionHaptics.perform(
                                    context.applicationContext,
                                    AlneMexHapticFeedbackChannel.General
                                )
                                settings = settings.withStrength(channel, strength)
                            },
                            label = { Text(strength.label(context)) }
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlneMexDeviceProtectionPanel() {
    val context = LocalContext.current
    val settingsStore = remember(context) { AlneMexDeviceProtectionSettingsStore(context.applicationContext) }
    var settings by remember(settingsStore) { mutableStateOf(settingsStore.load()) }
    // This flag is not persisted. It is read when the store is remembered and refreshed by the
    // lifecycle observer below.
    var isDeviceSecure by remember(settingsStore) { mutableStateOf(settingsStore.isDeviceSecure()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on both owner and store, so a new owner or store gets a fresh observer. onDispose
    // removes the old one, which avoids leaving a stale observer attached.
    DisposableEffect(lifecycleOwner, settingsStore) {
        // Re-check device security whenever the screen is resumed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isDeviceSecure = settingsStore.isDeviceSecure()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Saves on first composition and again after every chip edit below, in the same way as the
    // haptic panel.
    LaunchedEffect(settings) {
        settingsStore.save(settings)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = if (isDeviceSecure) {
                stringResource(R.string.device_protection_available_description)
            } else {
                stringResource(R.string.device_protection_unavailable_description)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The displayed selection needs both the stored flag and a secure device. On an insecure
        // device the chip is disabled, but the stored flag is left untouched. That means it shows
        // again once security is configured.
        FilterChip(
            selected = settings.protectSeedReveal && isDeviceSecure,
            onClick = {
                AlneMexActionHaptics.perform(
                    context.applicationContext,
                    AlneMexHapticFeedbackChannel.General
                )
                settings = settings.copy(protectSeedReveal = !settings.protectSeedReveal)
            },
            enabled = isDeviceSecure,
            label = {
                Text("Protect seed reveal")
            }
        )

        // This chip stays enabled even on an insecure device. There, a tap opens system security
        // settings instead of toggling, and requireAppUnlock is not changed.
        FilterChip(
            selected = settings.requireAppUnlock && isDeviceSecure,
            onClick = {
                AlneMexActionHaptics.perform(
                    context.applicationContext,
                    AlneMexHapticFeedbackChannel.General
                )
                if (isDeviceSecure) {
                    settings = settings.copy(requireAppUnlock = !settings.requireAppUnlock)
                } else {
                    AlneMexDeviceSecuritySettingsNavigator.open(context)
                }
            },
            enabled = true,
            label = {
                Text("Require app unlock")
            }
        )

        // The timeout options appear only while unlock is both requested and possible. A stored
        // appLockTimeout is kept while they are hidden.
        if (settings.requireAppUnlock && isDeviceSecure) {
            Text(
                text = stringResource(R.string.app_lock_timeout_title),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = stringResource(R.string.app_lock_timeout_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Offers one chip per timeout entry. A tap stores that entry, and the save effect
                // persists it.
                AlneMexAppLockTimeout.entries.forEach { timeout ->
                    FilterChip(
                        selected = settings.appLockTimeout == timeout,
                        onClick = {
                            AlneMexActionHaptics.perform(
                                context.applicationContext,
                                AlneMexHapticFeedbackChannel.General
                            )
                            settings = settings.copy(appLockTimeout = timeout)
                        },
                        label = { Text(localizedLabel(timeout)) }
                    )
                }
            }
        }

        // The button is shown only while the device is insecure. After the user returns from
        // system settings, the ON_RESUME check updates isDeviceSecure, which hides the button and
        // enables the chips above.
        if (!isDeviceSecure) {
            OutlinedButton(
                onClick = {
                    AlneMexDeviceSecuritySettingsNavigator.open(context)
                },
                modifier = Modifier
            ) {
                Text("Configure device security")
            }
        }
    }
}

/**
 * Maps each timeout to a string resource. The when is used as an expression, so it must cover
 * every AlneMexAppLockTimeout entry; adding an entry fails to compile until a branch and string
 * are added here.
 */
@Composable
private fun localizedLabel(timeout: AlneMexAppLockTimeout): String {
    return stringResource(
        when (timeout) {
        AlneMexAppLockTimeout.Immediate -> R.string.app_lock_timeout_immediate
        AlneMexAppLockTimeout.ThirtySeconds -> R.string.app_lock_timeout_30_seconds
        AlneMexAppLockTimeout.OneMinute -> R.string.app_lock_timeout_1_minute
        AlneMexAppLockTimeout.FiveMinutes -> R.string.app_lock_timeout_5_minutes
        }
    )
}
