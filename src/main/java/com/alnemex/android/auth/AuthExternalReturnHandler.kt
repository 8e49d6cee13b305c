/*
 * Pairs a package name with the activity component that handles an intent.
 */
package com.alnemex.android.auth

import android.content.ComponentName

internal data class AuthExternalReturnHandler(
    val packageName: String,
    val componentName: ComponentName,
)
