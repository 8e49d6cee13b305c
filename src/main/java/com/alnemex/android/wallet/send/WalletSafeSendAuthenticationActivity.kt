/*
 * An activity that runs a native authentication for a SensitiveAction and reports the outcome as
 * its activity result. Callers build the launch intent with intent() and can check isAvailable()
 * first. onCreate builds the authenticator with a launcher for the legacy credential screen, and
 * that screen's result code goes back to the authenticator. The authenticator's completion
 * callback then sets the result and closes the activity.
 */
package com.alnemex.android.wallet.send

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentActivity
import com.alnemex.android.security.AlneMexNativeAuthenticationPlanPolicy
import com.alnemex.android.security.AlneMexNativeAuthenticationPurpose
import com.alnemex.android.security.AlneMexNativeAuthenticationRequest
import com.alnemex.android.security.AlneMexNativeAuthenticationResult
import com.alnemex.android.security.AlneMexNativeAuthenticationRoute
import com.alnemex.android.security.AlneMexNativeAuthenticator

/** Shows the device check for a safe send and finishes with RESULT_OK only when it succeeds. */
class WalletSafeSendAuthenticationActivity : FragmentActivity() {
    /**
     * Assigned in onCreate; the launcher callback below reads it.
     */
    private lateinit var authenticator: AlneMexNativeAuthenticator
    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * the launcher is created as a field initializer.
     */
    private val legacyCredentialLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Passes the credential screen's result code to the authenticator to settle the
            // outcome.
            authenticator.onLegacyCredentialResult(it.resultCode)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The authenticator receives this activity and the launcher registered above.
        authenticator = AlneMexNativeAuthenticator(this, legacyCredentialLauncher)
        authenticator.authenticate(
            AlneMexNativeAuthenticationRequest(
                AlneMexNativeAuthenticationPurpose.SensitiveAction,
                WalletSafeSendConfirmationText.Title,
                WalletSafeSendConfirmationText.AuthenticationReason,
            ),
        ) { result ->
            setResult(if (result == AlneMexNativeAuthenticationResult.Success) RESULT_OK else RESULT_CANCELED)
            // setResult comes before finish so the caller gets the code. Any outcome other than
            // Success becomes RESULT_CANCELED, and every outcome closes the activity.
            finish()
        }
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, WalletSafeSendAuthenticationActivity::class.java)

        /** True when the route chosen for a sensitive action can run on this device now. */
        fun isAvailable(context: Context): Boolean {
            // Resolves the plan for the SensitiveAction purpose, the same purpose that onCreate
            // requests, and the current SDK level.
            val plan = AlneMexNativeAuthenticationPlanPolicy.resolve(
                sdkInt = android.os.Build.VERSION.SDK_INT,
                purpose = AlneMexNativeAuthenticationPurpose.SensitiveAction,
            )
            if (plan.route == AlneMexNativeAuthenticationRoute.ModernBiometricPrompt) {
                // Only BIOMETRIC_SUCCESS counts; any other status, such as no enrolled biometrics
                // or no hardware, gives false.
                return BiometricManager.from(context).canAuthenticate(plan.requestedAuthenticators) ==
                    BiometricManager.BIOMETRIC_SUCCESS
            }
            // On the other routes a secure lock screen is enough. If KeyguardManager is missing,
            // the null-safe comparison gives false.
            return context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
        }
    }
}
