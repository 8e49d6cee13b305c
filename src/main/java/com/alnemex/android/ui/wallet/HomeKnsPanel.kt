package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsDomainInscribeService
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.launch

/**
 * Home's "KNS-Verwaltung" ("Domains bestellen und KNS-Profil ansehen"): a KNS domain ordered for
 * [summary] through [inscribeKnsDomain] with the states that the action takes.
 */
@Composable
internal fun ColumnScope.HomeKnsPanel(summary: WalletSummary) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { KnsDomainInscribeService(context.applicationContext) }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val refreshNonce = remember { mutableStateOf(0) }
    Text(alnemexText("Domains bestellen und KNS-Profil ansehen"))
    OutlinedTextField(
        value = draft.value,
        onValueChange = { draft.value = it },
        label = { Text(alnemexText("KNS-Domain")) },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        onClick = { scope.launch { inscribeKnsDomain(busy, status, service, draft, context, summary, summary.address, scope, refreshNonce) } },
        enabled = !busy.value && draft.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(alnemexText("KNS-Domain bestellen")) }
    status.value.takeIf { it.isNotEmpty() }?.let { Text(it) }
}
