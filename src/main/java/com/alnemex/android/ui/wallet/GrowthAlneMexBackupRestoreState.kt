/*
 * Runs the backup-restore screen of the first-run flow: the user picks a file, enters the
 * passphrase and starts the restore. The picked URI, the passphrase, a restoring flag and an error
 * status live in remembered state. The button launches a coroutine that calls the optional
 * pre-hook, restores on Dispatchers.IO, and then reports either the result or a localized error.
 * The caller's busy flag and the local restoring flag together lock every input and show the
 * loading indicator.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.backup.restoreFromUri
import com.alnemex.android.backup.AlneMexBackupRestoreResult
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureCopy
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Restores an app backup chosen by the user with its passphrase. The first-run hooks, when given,
 * run before the restore, after a failed one, and with the restored result.
 */
@Composable
internal fun GrowthAlneMexBackupRestoreState(
    copy: ContactGrowthFirstRunFixtureCopy,
    busy: Boolean,
    onRestoreSucceeded: ((AlneMexBackupRestoreResult) -> Unit)?,
    onBeforeExternalIdentityOperation: (suspend () -> Boolean)?,
    onExternalIdentityOperationFailed: (suspend () -> Unit)?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sourceUri by remember { mutableStateOf<Uri?>(null) }
    var passphrase by remember { mutableStateOf("") }
    var restoring by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns null, which keeps any earlier choice instead of clearing it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sourceUri = uri
    }
    val enabled = !busy && !restoring
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.restoreAlneMexBackupAction, style = MaterialTheme.typography.headlineSmall)
        OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(sourceUri?.lastPathSegment ?: alnemexText("Backup-Datei waehlen"))
        }
        OutlinedTextField(
            value = passphrase,
            onValueChange = { passphrase = it },
            enabled = enabled,
            label = { Text(copy.password) },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The restore trims the passphrase, but the button is enabled only when isNotBlank holds,
        // so a passphrase of only spaces can never start one.
        Button(
            onClick = {
                val uri = sourceUri ?: return@Button
                restoring = true
                status = null
                scope.launch {
                    try {
                        // Only an explicit false from the pre-hook stops the restore; a null hook
                        // or true continues. The early return still runs finally, so restoring is
                        // reset.
                        if (onBeforeExternalIdentityOperation?.invoke() == false) return@launch
                        val result = withContext(Dispatchers.IO) {
                            val appContext = context.applicationContext
                            AlneMexBackupManager(appContext, AlneMexDatabaseProvider.get(appContext))
                                .restoreFromUri(uri, passphrase.trim())
                        }
                        // The success hook runs after withContext returns, and status stays null
                        // on success.
                        onRestoreSucceeded?.invoke(result)
                    } catch (error: Throwable) {
                        // Cancellation is rethrown, so neither the failure hook nor an error
                        // message runs for it.
                        if (error is kotlinx.coroutines.CancellationException) throw error
                        // The failure hook also runs when the pre-hook or the success hook itself
                        // throws, because both sit inside the same try.
                        onExternalIdentityOperationFailed?.invoke()
                        status = localizedUiError(error, "Backup konnte nicht wiederhergestellt werden.")
                    } finally {
                        // Clearing restoring here on every path unlocks the inputs again after
                        // success, failure or an early return.
                        restoring = false
                    }
                }
            },
            enabled = enabled && sourceUri != null && passphrase.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(copy.restoreAction)
        }
        status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onBack, enabled = enabled) { Text(copy.restoreBackAction) }
        // The loading indicator shows while either the caller is busy or this screen's own restore
        // runs.
        if (busy || restoring) LoadingState()
    }
}
