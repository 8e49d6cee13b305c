package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.ContactInviteV2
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
        // Resolution runs on the IO dispatcher because it may block. Any thrown error is caught
        // here, so the checking flag below is still reset.
        runCatching { withContext(Dispatchers.IO) { resolveContactInput(context, addressOrDomain.value) } }
            .onSuccess { input ->
                resolvedPreview.value = input.address
                status.value = input.displayNameHint
            }
            .onFailure { error ->
                status.value =
                    if (activeInvite.value ==
                        null
                    ) {
                        // Without an active invite, the shared hub wording replaces the underlying
                        // error text.
                        profileHubCopy.get(ContactProfileHubTextKey.AddressInvalid)
                    } else {
                        "${alnemexText("Fehler")}: ${localizedUiError(error, "Adresse konnte nicht geprueft werden.")}"
                    }
            }
        // Reset after both success and failure so the check button leaves its busy label.
        isChecking.value = false
    }

}
