/*
 * Resolves a raw value into a deep link against the configured invite-links base URL, returning
 * the client's nullable result unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.protocol.ContactInviteLinkClient

internal fun resolveDeepLinkForInbox(value: String): String? {
    return ContactInviteLinkClient.resolveDeepLink(
        baseUrl = AlneMexRuntimeBuildConfig.inviteLinksBaseUrl,
        raw = value
    )
}
