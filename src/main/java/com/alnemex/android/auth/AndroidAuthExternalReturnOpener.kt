/*
 * Opens a validated HTTPS URL in an app other than this one. Candidates come from handlers of the
 * target intent, handlers of a generic browser intent and the default browser, and
 * AuthExternalReturnSelection orders them. Each candidate is tried with an explicit package. If
 * none starts, a system chooser that hides this app's own activities is shown instead.
 */
package com.alnemex.android.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

internal class AndroidAuthExternalReturnOpener(
    private val context: Context,
) : AuthExternalReturnOpener {
    override fun open(request: AuthExternalReturnRequest): AuthExternalReturnOpenResult {
        val sanitizedUrl = AuthExternalReturnSelection.validatedHttpsUrl(request.validatedHttpsUrl)
            ?: return AuthExternalReturnOpenResult.InvalidHttpsUrl
        val targetUri = Uri.parse(sanitizedUrl)
        val browserIntent = externalViewIntent(targetUri)
        val packageManager = context.packageManager
        val ownPackageName = context.packageName
        // Each package-manager lookup is wrapped in runCatching, so a failing query becomes an
        // empty list and the other sources can still supply candidates.
        val declaredHandlers = runCatching {
            packageManager.queryExternalHandlers(browserIntent)
        }.getOrDefault(emptyList())
        val neutralBrowserPackages = runCatching {
            packageManager.queryExternalHandlers(neutralBrowserIntent()).map { it.packageName }
        }.getOrDefault(emptyList())
        val defaultBrowserPackages = runCatching {
            packageManager.defaultBrowserPackages()
        }.getOrDefault(emptyList())
        val packagesToTry = AuthExternalReturnSelection.orderedExternalPackages(
            ownPackageName = ownPackageName,
            preferredPackage = request.preferredBrowserPackage,
            defaultPackages = defaultBrowserPackages,
            capablePackages = declaredHandlers.map { it.packageName } + neutralBrowserPackages,
        )
        for (packageName in packagesToTry) {
            try {
                // A new intent is built for each attempt, so setPackage never leaks into the next
                // try or into browserIntent. ActivityNotFoundException or SecurityException moves
                // on to the next package.
                context.startActivity(externalViewIntent(targetUri).setPackage(packageName))
                return AuthExternalReturnOpenResult.Opened(packageName)
            } catch (_: ActivityNotFoundException) {
                // Try the next external handler.
            } catch (_: SecurityException) {
                // Try the next external handler.
            }
        }
        val ownHandlerComponents = packageManager.ownActivityComponents(ownPackageName, declaredHandlers)
        if (ownHandlerComponents.isEmpty()) {
            return AuthExternalReturnOpenResult.UnableToOpen
        }
        // This is reached only after every explicit attempt failed, or when no packages were
        // ordered. It uses the unpackaged browserIntent and excludes all collected own components,
        // so the chooser does not offer this app.
        val chooser = Intent.createChooser(browserIntent, null).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ownHandlerComponents.toTypedArray())
        }
        return try {
            context.startActivity(chooser)
            AuthExternalReturnOpenResult.ChooserOpened
        } catch (_: ActivityNotFoundException) {
            AuthExternalReturnOpenResult.UnableToOpen
        } catch (_: SecurityException) {
            AuthExternalReturnOpenResult.UnableToOpen
        }
    }

    private fun externalViewIntent(targetUri: Uri): Intent =
        Intent(Intent.ACTION_VIEW, targetUri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
