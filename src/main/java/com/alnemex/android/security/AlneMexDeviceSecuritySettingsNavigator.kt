package com.alnemex.android.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

internal object AlneMexDeviceSecuritySettingsNavigator {
    /**
     * Returns true as soon as one of the settings intents was started without throwing.
     */
    fun open(context: Context): Boolean {
        // Targets are tried in order. ACTION_BIOMETRIC_ENROLL is only added from API level R.
        val targets = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Prefer biometric enrollment; security settings and general settings are fallbacks.
                add(
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        // Weak biometric or device credential.
                        33_023,
                    ),
                )
            }
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
            add(Intent(Settings.ACTION_SETTINGS))
        }

        for (target in targets) {
            // Any exception from starting a target moves on to the next one.
            val started = runCatching {
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (context !is Activity) target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(target)
            }.isSuccess
            if (started) {
                return true
            }
        }

        return false
    }
}
