/*
 * Draws the first-run identity screens: loading, load failure, creating the identity with its
 * backup, the restore choice, the ready screen and the screen after setup. Only the quick-backup
 * screen holds state of its own, the typed passwords and the advanced toggle. All the others draw
 * from their parameters and report clicks through callbacks. The quick screen derives a busy flag
 * from the dispatch flag and the backup phase and uses it to lock its inputs, while progressText
 * turns the phase into a progress line.
 */
package com.alnemex.android.ui.wallet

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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alnemex.android.growth.GrowthIdentityBackupError
import com.alnemex.android.growth.GrowthIdentityBackupPhase
import com.alnemex.android.growth.GrowthIdentityBackupViewState
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureCopy
import com.alnemex.android.i18n.alnemexText

/** First-run loading screen while the identity is read. */
@Composable
internal fun GrowthIdentityLoadingState(copy: ContactGrowthFirstRunCopy) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.loadingIdentity, style = MaterialTheme.typography.titleMedium)
        // The spinner sits under the title while the identity is read.
        LoadingState()
    }
}

/** Shown when the identity could not be loaded; retry loads it again. */
@Composable
internal fun GrowthIdentityLoadFailureState(copy: ContactGrowthFirstRunCopy, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.identityCreateTitle, style = MaterialTheme.typography.headlineSmall)
        // The message and the retry label are literal strings passed through alnemexText, not
        // fields of copy.
        Text(alnemexText("Identitaet konnte nicht geladen werden."), color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text(alnemexText("Erneut versuchen")) }
    }
}

/**
 * Creates the identity together with its first backup behind one password. The advanced path
 * shows [advancedContent], the plain wallet onboarding.
 */
@Composable
internal fun GrowthIdentityBackupQuickState(
    copy: ContactGrowthFirstRunFixtureCopy,
    backup: GrowthIdentityBackupViewState,
    dispatchPending: Boolean,
    destinationLabel: String?,
    folderPermissionError: Boolean,
    onQuickBackup: (String, String) -> Unit,
    onChangeDestination: () -> Unit,
    onOpenRestoreChoices: () -> Unit,
    advancedContent: @Composable () -> Unit,
) {
    // remember keeps these values only while the screen stays in composition; they are not saved
    // across recreation.
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    var showAdvanced by remember { mutableStateOf(false) }
    // The remember calls run before this branch, so passwords typed before opening the advanced
    // path are still there after going back.
    if (showAdvanced) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(copy.advancedTitle, style = MaterialTheme.typography.headlineSmall)
            advancedContent()
            TextButton(onClick = { showAdvanced = false }) { Text(copy.restoreBackAction) }
        }
        // Returning here skips the whole quick screen below, including the busy check.
        return
    }
    // Busy covers a pending dispatch and the four working phases. For example, WritingBackup with
    // no dispatch pending is busy, while failed, unavailable and complete phases are not, so the
    // controls unlock again.
    val busy = dispatchPending || backup.phase in setOf(
        GrowthIdentityBackupPhase.CreatingIdentity,
        GrowthIdentityBackupPhase.BackupPending,
        GrowthIdentityBackupPhase.WritingBackup,
        GrowthIdentityBackupPhase.Finishing,
    )
    // A mismatch is flagged only once the confirmation has text: "abc" against "ab" is a mismatch,
    // "abc" against an empty field is not.
    val mismatch = backup.shouldShowPasswordFields && passwordConfirm.isNotEmpty() && password != passwordConfirm
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.identityCreateTitle, style = MaterialTheme.typography.headlineSmall)
        Text(copy.identityCreateBody, color = MaterialTheme.colorScheme.onSurfaceVariant)
        listOf(copy.assuranceNoPhone, copy.assuranceNoEmail, copy.assuranceNoProfile).forEach { Text(it) }
        // When the fields are hidden, the passwords count as ready and the callback gets the
        // remembered values, which are empty unless typed earlier.
        if (backup.shouldShowPasswordFields) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                enabled = !busy,
                label = { Text(copy.password) },
                supportingText = { Text(copy.passwordHint) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = passwordConfirm,
                onValueChange = { passwordConfirm = it },
                enabled = !busy,
                label = { Text(copy.passwordConfirm) },
                isError = mismatch,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The message also appears when the backup flow itself reports PasswordMismatch, even
            // if the fields now match.
            if (mismatch || backup.error == GrowthIdentityBackupError.PasswordMismatch) {
                Text(copy.passwordMismatch, color = MaterialTheme.colorScheme.error)
            }
        }
        // With no chosen destination the default label is shown.
        Text("${copy.destination}: ${destinationLabel ?: copy.destinationDefault}")
        TextButton(onClick = onChangeDestination, enabled = !busy) { Text(copy.changeDestination) }
        // The permission error shows regardless of the phase.
        if (folderPermissionError) Text(copy.storagePermission, color = MaterialTheme.colorScheme.error)
        progressText(copy, backup.phase)?.let { Text(it) }
        // Identity and backup failures get separate texts; the backup failure text also covers
        // BackupUnavailable.
        when (backup.phase) {
            GrowthIdentityBackupPhase.IdentityFailed -> Text(copy.identityFailed, color = MaterialTheme.colorScheme.error)
            GrowthIdentityBackupPhase.BackupFailed,
            GrowthIdentityBackupPhase.BackupUnavailable,
            -> Text(copy.backupFailed, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
        // Example: "x" and "x" are ready, while two empty fields, or "x" and "y", are not.
        val passwordsReady = !backup.shouldShowPasswordFields || (password.isNotEmpty() && password == passwordConfirm)
        // The button needs the view state's permission, no busy work and ready passwords; both
        // strings go to the callback.
        Button(
            onClick = { onQuickBackup(password, passwordConfirm) },
            enabled = backup.canRunPrimaryAction && !busy && passwordsReady,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The same button reads Retry when the view state marks the primary action as a retry.
            Text(if (backup.primaryIsRetry) copy.retry else copy.createBackupAction)
        }
        OutlinedButton(onClick = onOpenRestoreChoices, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(copy.restoreAction)
        }
        // Like the other controls, the advanced path can't be opened while busy.
        TextButton(onClick = { showAdvanced = true }, enabled = !busy) { Text(copy.advancedAction) }
        // A spinner closes the screen while busy.
        if (busy) LoadingState()
    }
}

/**
 * Any phase not listed, such as a failure, gives null and so no progress line.
 */
private fun progressText(copy: ContactGrowthFirstRunFixtureCopy, phase: GrowthIdentityBackupPhase): String? = when (phase) {
    GrowthIdentityBackupPhase.CreatingIdentity -> copy.progressCreate
    GrowthIdentityBackupPhase.BackupPending -> copy.progressPrepare
    GrowthIdentityBackupPhase.WritingBackup -> copy.progressWrite
    GrowthIdentityBackupPhase.Finishing -> copy.progressFinish
    GrowthIdentityBackupPhase.Complete -> copy.progressComplete
    else -> null
}

/** Chooses how to restore: from the wallet seed or from an app backup. */
@Composable
internal fun GrowthIdentityRestoreChoiceState(
    copy: ContactGrowthFirstRunFixtureCopy,
    enabled: Boolean,
    onOpenImport: () -> Unit,
    onOpenBackupRestore: () -> Unit,
    onBack: () -> Unit,
) {
    // One enabled flag governs all three buttons, the back action included.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.restoreTitle, style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onOpenImport, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(copy.restoreWalletSeedAction)
        }
        OutlinedButton(onClick = onOpenBackupRestore, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(copy.restoreAlneMexBackupAction)
        }
        TextButton(onClick = onBack, enabled = enabled) { Text(copy.restoreBackAction) }
    }
}

/** Identity ready: check a pending invite first when there is one, else explore. */
@Composable
internal fun GrowthIdentityReadyState(
    copy: ContactGrowthFirstRunCopy,
    hasPendingInvite: Boolean,
    onCheckInvite: () -> Unit,
    onExplore: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.identityReadyTitle, style = MaterialTheme.typography.headlineSmall)
        Text(copy.identityReadyBody, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With a pending invite, checking it is the filled primary button and exploring becomes
        // outlined; otherwise exploring is the only button and is filled.
        if (hasPendingInvite) {
            Button(onClick = onCheckInvite, modifier = Modifier.fillMaxWidth()) { Text(copy.identityReadyCheckInvite) }
            OutlinedButton(onClick = onExplore, modifier = Modifier.fillMaxWidth()) { Text(copy.identityReadyExplore) }
        } else {
            Button(onClick = onExplore, modifier = Modifier.fillMaxWidth()) { Text(copy.identityReadyExplore) }
        }
    }
}

/** Shown once after the identity is set up, before the home screen. */
@Composable
internal fun GrowthPostIdentityGiftState(
    copy: ContactGrowthFirstRunCopy,
    wallet: com.alnemex.android.wallet.WalletSummary?,
    onContinue: () -> Unit,
) {
    // The title and body come from the identityBackup texts, and the continue button reuses the
    // explore label.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copy.identityBackupTitle, style = MaterialTheme.typography.headlineSmall)
        Text(copy.identityBackupBody, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The wallet address line is left out while no wallet is known.
        wallet?.let { Text(it.address, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text(copy.identityReadyExplore) }
    }
}
