package com.alnemex.android.ui.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.KnsDomainInscribeService
import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.profile.KnsProfileManagementService
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Home's "KNS-Verwaltung" ("Domains bestellen und KNS-Profil ansehen"): a KNS domain ordered for
 * [summary] through [inscribeKnsDomain], and the wallet's KNS profile (fetched on open and after
 * each write, read from the client's cache) with its domains, each to be set as primary
 * ([setPrimaryDomainAction]) or transferred ([transferDomainAction]), and the profile of the
 * primary (else the first) domain: avatar and banner uploaded to KNS ([KnsAvatarUploadLambda],
 * [KnsBannerUploadLambda]) and, with a field's new value, written on chain ([writeProfileFieldsAction]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.HomeKnsPanel(summary: WalletSummary) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { KnsDomainInscribeService(context.applicationContext) }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val refreshNonce = remember { mutableStateOf(0) }
    val management = remember { KnsProfileManagementService(context.applicationContext) }
    val address = summary.address.trim().lowercase()
    val profile = remember { mutableStateOf<KnsProfileInfo?>(null) }
    val transferName = remember { mutableStateOf("") }
    val transferId = remember { mutableStateOf("") }
    val recipient = remember { mutableStateOf("") }
    val fieldKey = remember { mutableStateOf(KnsProfileFieldKey.Bio) }
    val fieldValue = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val bannerUrl = remember { mutableStateOf("") }
    val uploadingBanner = remember { mutableStateOf(false) }
    val uploadAssetId = remember { mutableStateOf("") }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            if (uploadingBanner.value) KnsBannerUploadLambda(busy, status, management, uploadAssetId.value, uri, bannerUrl)()
            else KnsAvatarUploadLambda(busy, status, management, uploadAssetId.value, uri, avatarUrl)()
        }
    }
    LaunchedEffect(address) { profile.value = null; requestKnsRefresh(summary, address, scope, context, refreshNonce) }
    LaunchedEffect(refreshNonce.value, address) {
        runCatching { loadKnsProfile(KnsProfileClient(context), address) }
            .onSuccess { profile.value = it }
            .onFailure { if (it is CancellationException) throw it; status.value = it.localizedUiError("KNS-Profil konnte nicht geladen werden.") }
    }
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
    val domains = profile.value?.domains.orEmpty()
    if (domains.isEmpty()) return
    Text(alnemexText("Primary Domain") + ": " + (profile.value?.displayDomain ?: alnemexText("Keine KNS-Domain")))
    OutlinedTextField(
        value = recipient.value,
        onValueChange = { recipient.value = it },
        label = { Text(alnemexText("Transfer an Adresse oder KNS")) },
        modifier = Modifier.fillMaxWidth(),
    )
    domains.forEach { domain ->
        Text(domain.fullName)
        Row {
            OutlinedButton(onClick = {
                scope.launch { setPrimaryDomainAction(busy, status, management, domain.inscriptionId, summary, address, scope, context, refreshNonce) }
            }, enabled = !busy.value && domain.fullName != profile.value?.displayDomain) { Text(alnemexText("Als Primary")) }
            OutlinedButton(onClick = {
                transferName.value = domain.fullName
                transferId.value = domain.inscriptionId
                scope.launch { transferDomainAction(busy, status, management, transferName, transferId, recipient, summary, address, scope, context, refreshNonce) }
            }, enabled = !busy.value && recipient.value.isNotBlank()) { Text(alnemexText("Transferieren")) }
        }
    }
    val target = domains.firstOrNull { it.fullName == profile.value?.displayDomain } ?: domains.first()
    Row {
        listOf(false to "Avatar Upload", true to "Banner Upload").forEach { (banner, label) ->
            OutlinedButton(onClick = {
                uploadingBanner.value = banner
                uploadAssetId.value = target.inscriptionId
                imagePicker.launch("image/*")
            }, enabled = !busy.value) { Text(alnemexText(label)) }
        }
    }
    FlowRow {
        KnsProfileFieldKey.entries.filter { it != KnsProfileFieldKey.AvatarUrl && it != KnsProfileFieldKey.BannerUrl }.forEach { key ->
            FilterChip(selected = fieldKey.value == key, onClick = { fieldKey.value = key }, label = { Text(alnemexText(key.displayName)) })
        }
    }
    OutlinedTextField(
        value = fieldValue.value,
        onValueChange = { fieldValue.value = it },
        label = { Text(alnemexText(fieldKey.value.displayName)) },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = {
        val changes = listOfNotNull(
            fieldValue.value.takeIf { it.isNotBlank() }?.let { fieldKey.value to it },
            avatarUrl.value.takeIf { it.isNotBlank() }?.let { KnsProfileFieldKey.AvatarUrl to it },
            bannerUrl.value.takeIf { it.isNotBlank() }?.let { KnsProfileFieldKey.BannerUrl to it },
        )
        scope.launch { writeProfileFieldsAction(changes, busy, status, management, target.inscriptionId, summary, address, scope, context, refreshNonce) }
    }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text(alnemexText("Speichern")) }
}
