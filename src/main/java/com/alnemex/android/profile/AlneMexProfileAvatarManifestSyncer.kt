/*
 * Pulls remote avatar manifests for peer addresses and stores the resulting avatar in the local
 * profile store. syncAddresses cleans up the address list and calls syncAddress for each entry.
 * syncAddress resolves sync targets on the IO dispatcher and passes each one to syncTarget.
 * syncTarget throttles checks per wire owner with a SharedPreferences timestamp, fetches a
 * manifest, and hands it to applyManifest, which stores the avatar and then materializes it.
 * Cancellation is always rethrown, while other resolution or fetch failures just yield false.
 */
package com.alnemex.android.profile

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.push.ProfileAvatarManifest
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import com.alnemex.android.wallet.identity.InboundWalletIdentityProfileResolution
import com.alnemex.android.wallet.identity.WalletIdentityProfileRuntime
import com.alnemex.android.wallet.identity.WalletIdentityProfileSyncTargetResolver
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch





/**
 * Checks remote profile avatar manifests for counterparty addresses, rate-limited per owner,
 * and applies and materializes the resulting avatar in the local profile store.
 */
class AlneMexProfileAvatarManifestSyncer(
    context: Context,
    private val client: PushRegistrationClient = PushRegistrationClient(),
    private val syncTargetResolver: WalletIdentityProfileSyncTargetResolver =
        WalletIdentityProfileRuntime.syncTargetResolver(context),
) {
    private val appContext = context.applicationContext
    private val profileStore = AlneMexProfileStore(appContext)
    private val prefs: SharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Normalization runs before distinct, so case or whitespace variants count once. The
     * take(maxAddresses) cap applies after the filter and dedup, so it counts only unique usable
     * addresses. Returns true if any address changed.
     */
    suspend fun syncAddresses(
        addresses: List<String>,
        minCheckAgeMillis: Long = defaultMinCheckAgeMillis,
        maxAddresses: Int = defaultMaxAddresses,
        force: Boolean = false,
    ): Boolean {
        var changed = false
        addresses
            .map { normalizedAddress(it) }
            .filter { it.isNotEmpty() && !it.startsWith("group:") }
            .distinct()
            .take(maxAddresses)
            .forEach { address ->
                if (syncAddress(address, minCheckAgeMillis = minCheckAgeMillis, force = force)) {
                    changed = true
                }
            }
        return changed
    }

    /**
     * Normalizes again because this is also called directly. Returns true when at least one
     * resolved target stored a change.
     */
    suspend fun syncAddress(
        address: String,
        minCheckAgeMillis: Long = defaultMinCheckAgeMillis,
        force: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        val counterparty = normalizedAddress(address)
        if (counterparty.isEmpty() || counterparty.startsWith("group:")) return@withContext false
        val now = System.currentTimeMillis()
        val targets = try {
            syncTargetResolver.resolve(
                stablePeerAddress = counterparty,
                network = networkForAddress(counterparty),
                nowMillis = now,
            )
        } catch (e: CancellationException) {
            // Rethrown so the catch of Throwable below does not swallow coroutine cancellation.
            throw e
        } catch (e: Throwable) {
            return@withContext false
        }

        var changed = false
        // The loop does not stop at the first change, so every target is synced.
        for (target in targets) {
            if (syncTarget(target, now, minCheckAgeMillis, force)) {
                changed = true
            }
        }
        changed
    }

    private suspend fun syncTarget(
        target: InboundWalletIdentityProfileResolution,
        nowMillis: Long,
        minCheckAgeMillis: Long,
        force: Boolean,
    ): Boolean {
        val owners = AlneMexProfileInboundPolicy.owners(target) ?: return false
        val wireOwnerAddress = owners.wireCacheOwnerAddress
        val lastChecked = prefs.getLong(lastCheckedKey(wireOwnerAddress), 0L)
        // A stored value of 0 means the owner was never checked. For example, with the last check
        // at 1,000,000, now at 1,600,000 and the default 900,000 minimum, 600,000 < 900,000, so
        // the target is skipped. Setting force bypasses this check.
        if (!force && lastChecked > 0L && nowMillis - lastChecked < minCheckAgeMillis) return false
        // The timestamp is written before the fetch, so a failed or empty fetch still uses up the
        // throttle window.
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            prefs.edit().putLong(lastCheckedKey(wireOwnerAddress), nowMillis).apply()
        }

        val local = profileStore.loadRemote(owners.stableStorageOwnerAddress)
        // This is true only when the stored avatar has a file reference but its image path is
        // null, is not a file, or cannot be read.
        val localNeedsFileMaterialization = local
            ?.takeIf { !it.fileReferenceJson.isNullOrBlank() }
            ?.let { avatar ->
                val path = avatar.localImagePath
                path == null || !File(path).isFile || !File(path).canRead()
            }
            ?: false
        // A known version is sent only for a positive timestamp when neither force nor a missing
        // file applies. Otherwise it is null.
        val haveVersion = local
            ?.updatedAtMillis
            ?.takeIf { it > 0L && !force && !localNeedsFileMaterialization }
            ?.toULong()
        val manifest = try {
            client.profileAvatarManifest(wireOwnerAddress, haveVersion)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return false
        return applyManifest(wireOwnerAddress, target, manifest)
    }

    private suspend fun applyManifest(
        queriedWireOwner: String,
        target: InboundWalletIdentityProfileResolution,
        manifest: ProfileAvatarManifest,
    ): Boolean {
        val avatar = AlneMexProfileInboundPolicy.remoteAvatar(
            queriedWireOwnerAddress = queriedWireOwner,
            manifest = manifest,
            resolution = target,
        ) ?: return false
        // The stored result is the return value, whatever materialization does.
        val stored = profileStore.applyRemoteAvatar(avatar)
        try {
            profileStore.materializeRemoteAvatar(avatar.ownerAddress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Materialization failures do not affect the stored result.
        }
        return stored
    }

    /**
     * One key per wire owner, all kept in the same preferences file.
     */
    private fun lastCheckedKey(address: String): String = "last_checked:$address"

    private companion object {
        const val prefsName = "alnemex_profile_avatar_manifest_sync_v1"
        /**
         * Fifteen minutes, which is 900,000 ms.
         */
        const val defaultMinCheckAgeMillis = 15L * 60L * 1000L
        const val defaultMaxAddresses = 64

        fun normalizedAddress(address: String): String =
            address.trim().lowercase(Locale.US)

        fun networkForAddress(address: String): CoreNetwork =
            if (normalizedAddress(address).startsWith("kaspatest:")) CoreNetwork.Testnet else CoreNetwork.Mainnet
    }
}

/**
 * The default reconcile runs its three steps in order: capability ack, then a forced manifest sync
 * that skips the throttle, then KNS refresh. If any step throws, the later steps do not run. The
 * returned Job lets the caller cancel the work.
 */
internal fun launchTargetedProfileAvatarReconcile(
    scope: CoroutineScope,
    context: Context,
    contactAddress: String,
    reconcile: suspend () -> Unit = {
        val appContext = context.applicationContext
        ProfileAvatarV2Coordinator(appContext)
            .sendCapabilityAckForExistingActivity(contactAddress)
        AlneMexProfileAvatarManifestSyncer(appContext).syncAddress(contactAddress, force = true)
        AlneMexKnsAvatarMaterializer(appContext).refresh(contactAddress)
    },
): Job = scope.launch(Dispatchers.IO) {
    // Best-effort: cancellation propagates, any other failure is ignored.
    try {
        reconcile()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}
