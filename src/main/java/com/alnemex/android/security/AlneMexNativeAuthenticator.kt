/*
 * Runs device authentication for sensitive actions and app access, through one BiometricPrompt or
 * through a confirm-device-credential intent started by the supplied launcher. Each request
 * resolves a route and authenticator set through AlneMexNativeAuthenticationPlanPolicy and checks
 * availability. It then stores a single PendingAuthentication before starting the prompt. Prompt
 * callbacks, onLegacyCredentialResult and cancelAuthentication all finish through that one slot,
 * so each stored request's callback runs at most once. A second request made while one is open
 * gets Busy. The launcher's result has to be passed to onLegacyCredentialResult for that slot to
 * clear on the legacy credential route.
 */
package com.alnemex.android.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.alnemex.android.R

internal class AlneMexNativeAuthenticator(
    private val activity: FragmentActivity,
    private val legacyCredentialLauncher: ActivityResultLauncher<Intent>,
) : AlneMexSensitiveActionAuthorizer, AlneMexAppLockAuthenticator {
    /**
     * This can be null; availability then treats the device as having no secure lock screen, and
     * the legacy credential route fails with DeviceSecurityMissing.
     */
    private val keyguardManager = activity.getSystemService(KeyguardManager::class.java)
    private val biometricManager = BiometricManager.from(activity)
    /**
     * Holds the one open request and is null when idle; it is set before a prompt or intent starts
     * so callbacks can find it, and cleared before its callback runs.
     */
    private var pending: PendingAuthentication? = null

    private val biometricPrompt = BiometricPrompt(
        activity,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                complete(AlneMexNativeAuthenticationResult.Success)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User or system cancellation maps to Cancelled; any other error code is
                // classified by running availability again for the pending purpose.
                val result = when (errorCode) {
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED -> AlneMexNativeAuthenticationResult.Cancelled
                    else -> failureForCurrentAvailability()
                }
                complete(result)
            }

            override fun onAuthenticationFailed() {
                // A rejected biometric keeps the prompt open for another attempt.
            }
        },
    )

    fun availability(
        purpose: AlneMexNativeAuthenticationPurpose,
    ): AlneMexNativeAuthenticationAvailability {
        // The plan supplies the route for this SDK level and purpose, plus the authenticator bits
        // that only the modern route passes to canAuthenticate.
        val plan = AlneMexNativeAuthenticationPlanPolicy.resolve(
            sdkInt = android.os.Build.VERSION.SDK_INT,
            purpose = purpose,
        )
        // This is true only when a KeyguardManager exists and reports a secure lock screen.
        val deviceSecurity = keyguardManager?.isDeviceSecure == true
        return when (plan.route) {
            AlneMexNativeAuthenticationRoute.ModernBiometricPrompt -> when (
                biometricManager.canAuthenticate(plan.requestedAuthenticators)
            ) {
                BiometricManager.BIOMETRIC_SUCCESS -> AlneMexNativeAuthenticationAvailability.Available
                else -> if (deviceSecurity) {
                    AlneMexNativeAuthenticationAvailability.TemporarilyUnavailable
                } else {
                    AlneMexNativeAuthenticationAvailability.DeviceSecurityMissing
                }
            }
            // Either a secure lock screen or an enrolled weak biometric is enough, since this
            // route's prompt also allows falling back to the device credential.
            AlneMexNativeAuthenticationRoute.LegacyWeakBiometricWithCredential ->
                if (
                    deviceSecurity ||
                    biometricManager.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK,
                    ) == BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    AlneMexNativeAuthenticationAvailability.Available
                } else {
                    AlneMexNativeAuthenticationAvailability.DeviceSecurityMissing
                }
            AlneMexNativeAuthenticationRoute.LegacyDeviceCredential ->
                if (deviceSecurity) {
                    AlneMexNativeAuthenticationAvailability.Available
                } else {
                    AlneMexNativeAuthenticationAvailability.DeviceSecurityMissing
                }
        }
    }

    fun authenticate(
        request: AlneMexNativeAuthenticationRequest,
        onResult: (AlneMexNativeAuthenticationResult) -> Unit,
    ) {
        // Busy is reported straight to the new caller, leaving the open request and its callback
        // untouched.
        if (pending != null) {
            onResult(
                AlneMexNativeAuthenticationResult.Failure(
                    AlneMexNativeAuthenticationFailure.Busy,
                ),
            )
            return
        }

        // Unavailable cases return before pending is set, so nothing needs clearing.
        val availability = availability(request.purpose)
        when (availability) {
            AlneMexNativeAuthenticationAvailability.DeviceSecurityMissing -> {
                onResult(
                    AlneMexNativeAuthenticationResult.Failure(
                        AlneMexNativeAuthenticationFailure.DeviceSecurityMissing,
                    ),
                )
                return
            }
            AlneMexNativeAuthenticationAvailability.TemporarilyUnavailable -> {
                onResult(
                    AlneMexNativeAuthenticationResult.Failure(
                        AlneMexNativeAuthenticationFailure.TemporarilyUnavailable,
                    ),
                )
                return
            }
            AlneMexNativeAuthenticationAvailability.Available -> Unit
        }

        // This is resolved again with the same SDK level and purpose that availability used, so it
        // yields the route that was just checked.
        val plan = AlneMexNativeAuthenticationPlanPolicy.resolve(
            sdkInt = android.os.Build.VERSION.SDK_INT,
            purpose = request.purpose,
        )
        // This is stored before the prompt or intent starts so every completion path finds a live
        // request.
        pending = PendingAuthentication(
            purpose = request.purpose,
            route = plan.route,
            onResult = onResult,
        )

        when (plan.route) {
            AlneMexNativeAuthenticationRoute.ModernBiometricPrompt -> {
                biometricPrompt.authenticate(
                    request.promptInfo(plan.requestedAuthenticators),
                )
            }
            AlneMexNativeAuthenticationRoute.LegacyWeakBiometricWithCredential -> {
                biometricPrompt.authenticate(
                    request.legacyAppAccessPromptInfo(),
                )
            }
            AlneMexNativeAuthenticationRoute.LegacyDeviceCredential -> {
                launchLegacyDeviceCredential(request)
            }
        }
    }

    /**
     * Sensitive actions pass the caller's title and subtitle straight through with the
     * SensitiveAction purpose.
     */
    override fun authenticate(
        title: String,
        subtitle: String,
        onResult: (AlneMexNativeAuthenticationResult) -> Unit,
    ) = authenticate(
        AlneMexNativeAuthenticationRequest(AlneMexNativeAuthenticationPurpose.SensitiveAction, title, subtitle),
        onResult,
    )

    /**
     * The app lock prompt uses the app's own title and subtitle; every failure counts as Failure.
     */
    override fun authenticate(
        request: AlneMexAppLockAuthenticationRequest,
        onResult: (AlneMexAppLockAuthenticationResult) -> Unit,
    ) = authenticate(
        AlneMexNativeAuthenticationRequest(
            AlneMexNativeAuthenticationPurpose.AppAccess,
            activity.getString(R.string.app_lock_prompt_title),
            activity.getString(R.string.app_lock_prompt_subtitle),
        ),
    ) { result ->
        onResult(
            when (result) {
                AlneMexNativeAuthenticationResult.Success -> AlneMexAppLockAuthenticationResult.Success
                AlneMexNativeAuthenticationResult.Cancelled -> AlneMexAppLockAuthenticationResult.Cancelled
                is AlneMexNativeAuthenticationResult.Failure -> AlneMexAppLockAuthenticationResult.Failure
            },
        )
    }

    fun onLegacyCredentialResult(resultCode: Int) {
        val current = pending ?: return
        // Results are ignored when nothing is pending or another route owns the slot, for example
        // when a credential screen finishes after cancelAuthentication.
        if (current.route != AlneMexNativeAuthenticationRoute.LegacyDeviceCredential) return
        // RESULT_OK counts as Success; any other code, including RESULT_CANCELED from a back
        // press, counts as Cancelled.
        complete(
            if (resultCode == Activity.RESULT_OK) {
                AlneMexNativeAuthenticationResult.Success
            } else {
                AlneMexNativeAuthenticationResult.Cancelled
            },
        )
    }

    fun cancelAuthentication() {
        val current = pending ?: return
        // The slot is cleared before cancelling the prompt, so an ERROR_CANCELED callback that
        // follows finds no request and the caller hears Cancelled only once; a legacy credential
        // screen stays open and its later result is dropped.
        pending = null
        biometricPrompt.cancelAuthentication()
        current.onResult.invoke(AlneMexNativeAuthenticationResult.Cancelled)
    }

    private fun AlneMexNativeAuthenticationRequest.promptInfo(
        allowedAuthenticators: Int,
    ): BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(allowedAuthenticators)
        .build()

    /**
     * setDeviceCredentialAllowed lets the user fall back to PIN, pattern or password, so no
     * negative button is set on this prompt.
     */
    private fun AlneMexNativeAuthenticationRequest.legacyAppAccessPromptInfo(): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDeviceCredentialAllowed(true)
            .build()

    private fun launchLegacyDeviceCredential(request: AlneMexNativeAuthenticationRequest) {
        // The platform returns null when no secure lock screen is set, and a null manager gives
        // the same outcome.
        val intent = keyguardManager?.createConfirmDeviceCredentialIntent(
            request.title,
            request.subtitle,
        )
        if (intent == null) {
            // pending is already set at this point, so complete clears it and reports the failure.
            complete(
                AlneMexNativeAuthenticationResult.Failure(
                    AlneMexNativeAuthenticationFailure.DeviceSecurityMissing,
                ),
            )
            return
        }
        // Until the launcher's result reaches onLegacyCredentialResult or cancelAuthentication
        // runs, pending stays set and new requests get Busy.
        legacyCredentialLauncher.launch(intent)
    }

    private fun failureForCurrentAvailability(): AlneMexNativeAuthenticationResult.Failure {
        // With no pending request the purpose is unknown, so the generic AuthenticationError is
        // used.
        val purpose = pending?.purpose ?: return AlneMexNativeAuthenticationResult.Failure(
            AlneMexNativeAuthenticationFailure.AuthenticationError,
        )
        val failure = when (availability(purpose)) {
            AlneMexNativeAuthenticationAvailability.DeviceSecurityMissing ->
                AlneMexNativeAuthenticationFailure.DeviceSecurityMissing
            AlneMexNativeAuthenticationAvailability.TemporarilyUnavailable ->
                AlneMexNativeAuthenticationFailure.TemporarilyUnavailable
            // If the route still reads Available, the error is treated as a real authentication
            // error and not a setup problem.
            AlneMexNativeAuthenticationAvailability.Available ->
                AlneMexNativeAuthenticationFailure.AuthenticationError
        }
        return AlneMexNativeAuthenticationResult.Failure(failure)
    }

    private fun complete(result: AlneMexNativeAuthenticationResult) {
        // Late or duplicate completions are ignored once the slot is empty.
        val current = pending ?: return
        val callback = current.onResult
        // Clearing before invoking lets the callback start a new authentication without being
        // rejected as Busy.
        pending = null
        callback(result)
    }

    /**
     * purpose feeds failureForCurrentAvailability, and route lets onLegacyCredentialResult reject
     * results meant for other routes.
     */
    private data class PendingAuthentication(
        val purpose: AlneMexNativeAuthenticationPurpose,
        val route: AlneMexNativeAuthenticationRoute,
        val onResult: (AlneMexNativeAuthenticationResult) -> Unit,
    )
}
