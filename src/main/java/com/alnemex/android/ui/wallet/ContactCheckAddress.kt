/*
 * Resolves what the user typed for a new contact into a Kaspa address, running off the main
 * thread, and writes the outcome into Compose state the dialog shares. On success the preview and
 * status are set; on failure only the status is set; the checking flag is cleared in both cases.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.profile.KnsProfileClient
import java.util.Locale
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.wallet.KaspaAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactCheckAddress(
    private val context: Context,
    private val addressOrDomain: MutableState<String>,
    private val resolvedPreview: MutableState<String?>,
    private val status: MutableState<String?>,
    private val profileHubCopy: ContactProfileHubCopy,
    private val activeInvite: MutableState<ContactInviteV2?>,
    private val isChecking: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Every exception is turned into onFailure, including the require failures in
        // resolveContactInput, so the function itself never throws.
        runCatching { withContext(Dispatchers.IO) { resolveContactInput(context, addressOrDomain.value) } }
            .onSuccess { input ->
                resolvedPreview.value = input.address
                // The hint is null for a direct address, so a direct address clears any earlier
                // status, while a KNS name shows the resolved domain.
                status.value = input.displayNameHint
            }
            .onFailure { error ->
                status.value =
                    if (activeInvite.value ==
                        null
                    ) {
                        // Without an active invite, any failure shows the same hub text; with an
                        // invite, the error is localized, with a fixed fallback message.
                        profileHubCopy.get(ContactProfileHubTextKey.AddressInvalid)
                    } else {
                        "${alnemexText("Fehler")}: ${localizedUiError(error, "Adresse konnte nicht geprueft werden.")}"
                    }
            }
        // Reached after both branches, so the check button label leaves its checking text.
        isChecking.value = false
    }

}

/**
 * A Kaspa address is taken lowercased if it decodes; anything else is looked up as a KNS name on the
 * stored wallet's network, and the name becomes the display-name hint.
 */
internal suspend fun resolveContactInput(context: Context, input: String): ResolvedContactInput {
    // A blank input such as "   " trims to empty and fails the require below with
    // IllegalArgumentException.
    val value = input.trim()
    require(value.isNotEmpty()) { "Adresse fehlt." }
    val lowered = value.lowercase(Locale.US)
    // For example, " Kaspa:QQ… " becomes "kaspa:qq…" and must pass validation; input without
    // either prefix goes to the KNS lookup.
    if (lowered.startsWith("kaspa:") || lowered.startsWith("kaspatest:")) {
        require(KaspaAddress.isValid(lowered)) { "Adresse ist ungueltig." }
        return ResolvedContactInput(address = lowered, displayNameHint = null)
    }
    val appContext = context.applicationContext
    val walletNetwork = AlneMexDatabaseProvider.get(appContext).walletDao().getWallet()?.network
    // When there is no stored wallet, or its network string matches no wireName, the lookup uses
    // Mainnet.
    val network = CoreNetwork.entries.firstOrNull { it.wireName == walletNetwork } ?: CoreNetwork.Mainnet
    // The trimmed input is sent in its original case, and a null result ends the check with an
    // error.
    val resolution = KnsProfileClient(appContext).resolveDomain(value, network)
        ?: throw IllegalArgumentException("KNS-Name konnte nicht aufgeloest werden.")
    return ResolvedContactInput(
        address = resolution.ownerAddress.trim().lowercase(Locale.US),
        displayNameHint = resolution.domain,
    )
}
