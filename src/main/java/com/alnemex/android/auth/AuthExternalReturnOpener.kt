/*
 * Declares the opener contract and the package-manager helpers it uses to find browsers and this
 * app's own activities. One helper resolves a generic browsable HTTPS intent to its default
 * handler. Another lists matching activities as package and component pairs. The last collects
 * this app's components so that a chooser can exclude them.
 */
package com.alnemex.android.auth

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

internal fun interface AuthExternalReturnOpener {
    fun open(request: AuthExternalReturnRequest): AuthExternalReturnOpenResult
}

internal fun PackageManager.defaultBrowserPackages(): List<String> = buildList {
    val resolved = resolveActivity(
        neutralBrowserIntent(),
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    // When no default browser is chosen, resolution lands on the system resolver in package
    // android. That case yields an empty list.
    resolved?.activityInfo?.packageName
        ?.takeIf { it != "android" }
        ?.let(::add)
}

internal fun neutralBrowserIntent(): Intent =
    Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://example.com/"),
    ).addCategory(Intent.CATEGORY_BROWSABLE)

internal fun PackageManager.queryExternalHandlers(
    intent: Intent,
): List<AuthExternalReturnHandler> =
    queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).mapNotNull { resolve ->
        val info = resolve.activityInfo ?: return@mapNotNull null
        // Entries missing activity info, a package or a class name are dropped, not turned into
        // partial components.
        val packageName = info.packageName ?: return@mapNotNull null
        val activity = info.name ?: return@mapNotNull null
        AuthExternalReturnHandler(
            packageName = packageName,
            componentName = ComponentName(packageName, activity),
        )
    }

internal fun PackageManager.ownActivityComponents(
    ownPackageName: String,
    queriedHandlers: List<AuthExternalReturnHandler>,
): List<ComponentName> {
    // Own components come from matching queried handlers, the launcher activity and every declared
    // activity. A lookup that throws adds nothing, and distinct removes duplicates.
    val components = buildList {
        addAll(
            queriedHandlers
                .filter { it.packageName == ownPackageName }
                .map { it.componentName },
        )
        runCatching { getLaunchIntentForPackage(ownPackageName)?.component }
            .getOrNull()
            ?.let(::add)
        val packageInfo = runCatching {
            // Android 13 and later use the PackageInfoFlags overload; older versions use the
            // deprecated int-flag form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getPackageInfo(
                    ownPackageName,
                    PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_ACTIVITIES.toLong(),
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                getPackageInfo(ownPackageName, PackageManager.GET_ACTIVITIES)
            }
        }.getOrNull()
        packageInfo?.activities.orEmpty().forEach { activity ->
            activity.name?.let { name ->
                add(
                    ComponentName(
                        activity.packageName ?: ownPackageName,
                        name,
                    ),
                )
            }
        }
    }
    return components.distinct()
}
