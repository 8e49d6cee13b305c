/*
 * Downloads the avatar image named in a KNS profile and stores it for one owner address within the
 * active wallet scope. refresh normalizes the address, joins a per-scope, per-owner singleflight
 * lease and holds its mutex while refreshLocked runs. refreshLocked gets a profile either from a
 * fetch claimed through the gate or from the client cache, then validates the avatar URL. It
 * clears stored state when no valid URL remains and skips the download when stored state points
 * elsewhere or is still fresh. Otherwise it stages the bytes under cacheDir, checks that they
 * decode as JPEG or PNG, and commits only while every commit check still holds.
 */
package com.alnemex.android.profile

import android.content.Context
import android.graphics.BitmapFactory
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The clock and the profile client, store and fetch gate are constructor parameters, with defaults
 * built from the application context.
 */
internal class AlneMexKnsAvatarMaterializer(
    context: Context,
    private val profileClient: KnsProfileClient = KnsProfileClient(context.applicationContext),
    private val profileStore: AlneMexProfileStore = AlneMexProfileStore(context.applicationContext),
    private val profileFetchGate: KnsAvatarProfileFetchGate = KnsAvatarProfileFetchGate(context.applicationContext),
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    private val appContext = context.applicationContext
    // Lazy, so a WalletRepository is built only when the wallet's own address is refreshed.
    private val walletRepository by lazy { WalletRepository(appContext) }

    suspend fun refresh(
        stableContactAddress: String,
        network: CoreNetwork = networkForAddress(stableContactAddress),
        forceRevalidate: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        // Trimmed and lowercased, so " AbC " and "abc" share one lease and one stored record.
        val owner = stableContactAddress.trim().lowercase(Locale.US)
        if (owner.isEmpty() || owner.startsWith("group:")) return@withContext false
        // The scope is normalized the same way canCommit normalizes it, so the later equality
        // check compares like with like.
        val walletScope = profileStore.currentWalletScopeOrNull()
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
            ?: return@withContext false
        val lease = KnsAvatarRefreshSingleflight.begin(walletScope, owner)
        lease.mutex.withLock {
            // A lease that stopped being current while waiting for the mutex returns false without
            // fetching.
            if (!KnsAvatarRefreshSingleflight.isCurrent(lease)) return@withLock false
            refreshLocked(walletScope, owner, network, lease, forceRevalidate)
        }
    }

    private suspend fun refreshLocked(
        walletScope: String,
        owner: String,
        network: CoreNetwork,
        lease: KnsAvatarRefreshLease,
        forceRevalidate: Boolean
    ): Boolean {
        // This shadows the constructor store with one bound to walletScope. canCommit still asks
        // the constructor store for the live scope, so a wallet switch is detected.
        val profileStore = AlneMexProfileStore(appContext, walletScope)
        // Captured here so the commit check can later see whether this coroutine was cancelled.
        val refreshJob = coroutineContext[Job]
        val fetchClaimedAtMillis = nowMillis()
        // The same claim timestamp is passed to releaseFailedClaim, so a failed fetch frees the
        // claim again. Cancellation is rethrown after the release; any other error ends the
        // refresh with false.
        val profile = if (profileFetchGate.claim(walletScope, owner, fetchClaimedAtMillis, forceRevalidate)) {
            try {
                profileClient.fetch(owner, network)
            } catch (cancellation: CancellationException) {
                profileFetchGate.releaseFailedClaim(walletScope, owner, fetchClaimedAtMillis)
                throw cancellation
            } catch (_: Throwable) {
                profileFetchGate.releaseFailedClaim(walletScope, owner, fetchClaimedAtMillis)
                return@refreshLocked false
            }
        } else {
            // When the gate refuses a claim, the cached profile is used, and it may be null.
            profileClient.cached(owner)
        }
        if (!KnsAvatarRefreshSingleflight.isCurrent(lease)) return@refreshLocked false
        val isCurrentWalletOwner = walletScope == owner
        val validatedUrl = profile?.profileAvatarUrl?.let(::validatedPublicKnsAvatarUri)?.toASCIIString()
        // Without a valid URL, the cache is read again, because a concurrent refresh may have
        // stored a newer profile. Stored materialization is cleared only when that cached profile
        // also lacks a valid URL and the lease and scope still allow commits.
        if (validatedUrl == null || profile == null) {
            val currentValidatedUrl = profileClient.cached(owner)?.profileAvatarUrl
                ?.let(::validatedPublicKnsAvatarUri)?.toASCIIString()
            if (currentValidatedUrl == null && canCommit(lease, walletScope)) {
                return if (isCurrentWalletOwner) {
                    profileStore.clearLocalKnsAvatarMaterialization(owner)
                } else {
                    profileStore.clearRemoteKnsAvatarMaterialization(owner)
                }
            }
            return false
        }

        val fetchedAtMillis = profile.fetchedAtMillis
        val existingRemote = profileStore.loadRemote(owner)
        val existingOwnAvatarState = if (isCurrentWalletOwner) {
            // For the wallet's own address, the signed local v2 avatar must exist or be created
            // with KNS as its kind; otherwise the refresh stops.
            val source = localProfileKnsAvatarV2Source(owner, profile) ?: return@refreshLocked false
            val prepared = ensureSignedLocalProfileAvatarV2(
                store = profileStore,
                walletRepository = walletRepository,
                ownerAddress = owner,
                keyAlias = owner,
                profile = profileStore.loadLocal(owner),
                changedAtMs = nowMillis().coerceAtLeast(1L),
                auth = false,
                authenticated = false,
                knsAvatarV2 = source
            ) ?: return@refreshLocked false
            prepared.profile.takeIf { prepared.state.kind == ProfileAvatarKindV2.Kns }
                ?: return@refreshLocked false
        } else {
            null
        }
        val existingAvatarState = if (isCurrentWalletOwner) {
            existingOwnAvatarState?.avatarStateV2
        } else {
            existingRemote?.avatarStateV2
        }
        if (existingAvatarState != null &&
            (existingAvatarState.kind != ProfileAvatarKindV2.Kns || existingAvatarState.knsUrl != validatedUrl)
        ) {
            // The stored avatar state points elsewhere; bytes for this URL
            // could not be committed, so skip the download.
            return false
        }
        val existingKnsUrl = if (isCurrentWalletOwner) {
            existingOwnAvatarState?.knsAvatarUrl
        } else {
            existingRemote?.knsAvatarUrl
        }
        val existingKnsObservedSha256Hex = if (isCurrentWalletOwner) {
            existingOwnAvatarState?.knsObservedSha256Hex
        } else {
            existingRemote?.knsObservedSha256Hex
        }
        val existingLocalImagePath = if (isCurrentWalletOwner) {
            existingOwnAvatarState?.knsLocalImagePath
        } else {
            existingRemote?.knsLocalImagePath
        }
        // Example: fetchedAtMillis 1_000_000 and knsUpdatedAtMillis 400_000 give an interval of
        // 600_000, below 900_000 (15 minutes), so a readable existing file is kept. A fetch time
        // earlier than the stored time, or forceRevalidate, leads to a new download.
        if (existingKnsUrl == validatedUrl &&
            existingKnsObservedSha256Hex != null &&
            existingLocalImagePath != null
        ) {
            val existing = File(existingLocalImagePath)
            // The path must be a readable regular file and not a symbolic link; otherwise the
            // freshness shortcut is not taken.
            if (Files.isRegularFile(existing.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(existing.toPath()) &&
                existing.canRead()
            ) {
                val fetchedAfterSourceObservation = fetchedAtMillis.coerceAtLeast(1L)
                val refreshedAtMillis = existingOwnAvatarState?.knsUpdatedAtMillis
                    ?: existingRemote?.knsUpdatedAtMillis
                    ?: 0L
                val interval = (fetchedAfterSourceObservation - refreshedAtMillis).coerceAtLeast(0L)
                if (!forceRevalidate && fetchedAfterSourceObservation >= refreshedAtMillis && interval < 15L * 60L * 1000L) {
                    return@refreshLocked false
                }
            }
        }

        // The staging directory is refused if it cannot be created, is not a directory or is a
        // symbolic link.
        val stagingDirectory = File(appContext.cacheDir, stagingDirectoryName)
        if (!stagingDirectory.exists() && !stagingDirectory.mkdirs()) return@refreshLocked false
        if (!stagingDirectory.isDirectory || Files.isSymbolicLink(stagingDirectory.toPath())) {
            return@refreshLocked false
        }
        val stagedFile = runCatching {
            // createTempFile gives each refresh its own file name, so concurrent refreshes for
            // different owners do not overwrite each other's bytes.
            File.createTempFile("kns-avatar-", ".download", stagingDirectory)
        }.getOrNull() ?: return@refreshLocked false
        return try {
            // The global limiter permit covers only the network transfer.
            val downloaded = ProfileAvatarGlobalTransferLimiter.withPermit {
                downloadBounded(validatedUrl, stagedFile)
            }
            // Bytes that were truncated, are too large or are not a JPEG or PNG image end the
            // refresh before any commit check.
            if (!downloaded || !stagedFile.isPortableKnsAvatarImage()) return@refreshLocked false
            if (!KnsAvatarRefreshSingleflight.isCurrent(lease)) return@refreshLocked false
            // A logout, wallet switch, cancellation, or peer refresh may occur
            // while the bytes are staged, so everything is re-checked at the
            // commit boundary.
            val cachedBeforeCommit = profileClient.cached(owner)
            val cachedValidatedUrl = cachedBeforeCommit?.profileAvatarUrl
                ?.let(::validatedPublicKnsAvatarUri)
                ?.toASCIIString()
            // The checks are a lambda, so they run again at the moment of commit. They require an
            // active job, a cached URL equal to the downloaded one, an avatar state unchanged
            // since before the download, and a current lease and scope.
            val canCommitStagedBytes = {
                val currentAvatarState = if (isCurrentWalletOwner) {
                    profileStore.loadLocal(owner).avatarStateV2
                } else {
                    profileStore.loadRemote(owner)?.avatarStateV2
                }
                (refreshJob == null || refreshJob.isActive) &&
                    cachedValidatedUrl == validatedUrl &&
                currentAvatarState == existingAvatarState &&
                canCommit(lease, walletScope)
            }
            if (!canCommitStagedBytes()) return@refreshLocked false
            if (isCurrentWalletOwner) {
                profileStore.applyLocalKnsAvatarMaterialization(
                    contactAddress = owner,
                    sourceUrl = validatedUrl,
                    sourceFile = stagedFile,
                    refreshedAtMillis = fetchedAtMillis,
                    canCommit = canCommitStagedBytes
                )
            } else {
                profileStore.applyRemoteKnsAvatarMaterialization(
                    contactAddress = owner,
                    sourceUrl = validatedUrl,
                    sourceFile = stagedFile,
                    refreshedAtMillis = fetchedAtMillis,
                    canCommit = canCommitStagedBytes
                )
            }
        } finally {
            // Runs on every path, including after a successful apply, so the store must take what
            // it keeps from sourceFile during the apply call.
            stagedFile.delete()
        }
    }

    // A commit also needs the active wallet scope to equal the one this refresh started with, so a
    // wallet switch mid-refresh blocks the write.
    private fun canCommit(lease: KnsAvatarRefreshLease, walletScope: String): Boolean =
        KnsAvatarRefreshSingleflight.isCurrent(lease) &&
            profileStore.currentWalletScopeOrNull()?.trim()?.lowercase(Locale.US) == walletScope

    // The URL is validated again here. Only a 200 response is accepted, and an advertised length
    // above MAX_BYTES is rejected before reading.
    private fun downloadBounded(sourceUrl: String, target: File): Boolean {
        val source = validatedPublicKnsAvatarUri(sourceUrl)?.toASCIIString() ?: return false
        return try {
            val request = Request.Builder()
                .url(source)
                .header("Accept", "image/jpeg,image/png")
                .header("User-Agent", "AlneMex/1.0")
                .get()
                .build()
            hardenedHttpClient.newCall(request).execute().use { response ->
                if (response.code != 200) return@use false
                val body = response.body ?: return@use false
                if (body.contentLength() > MAX_BYTES) return@use false
                body.byteStream().use { input ->
                    FileOutputStream(target, false).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var total = 0L
                        // The streamed count enforces the limit even when no length was
                        // advertised: the chunk that passes 2_097_152 bytes returns false before
                        // it is written.
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > MAX_BYTES) return@use false
                            output.write(buffer, 0, read)
                        }
                        // Syncs the bytes to disk before the image is decoded and committed. An
                        // empty body fails the 1..MAX_BYTES range check.
                        output.fd.sync()
                        total in 1L..MAX_BYTES
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown; network, I/O and other errors just mean no download.
            throw cancellation
        } catch (_: Throwable) {
            false
        }
    }

    private fun File.isPortableKnsAvatarImage(): Boolean {
        // inJustDecodeBounds reads only the header, so size and MIME type are known without
        // allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(absolutePath, bounds)
        return bounds.outWidth > 0 &&
            bounds.outHeight > 0 &&
            bounds.outMimeType in setOf("image/jpeg", "image/png")
    }

    private companion object {
        const val MAX_BYTES = 2L * 1024L * 1024L
        const val stagingDirectoryName = "alnemex-kns-avatar-staging"
        const val connectTimeoutMillis = 5_000
        const val readTimeoutMillis = 8_000

        /**
         * With redirects disabled, a 3xx answer is not followed and fails the 200 check.
         * callTimeout caps a whole call at 13_000 ms, the sum of the connect and read timeouts.
         */
        val hardenedHttpClient: OkHttpClient = OkHttpClient.Builder()
            .dns(PublicOnlyKnsAvatarDns)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout((connectTimeoutMillis + readTimeoutMillis).toLong(), TimeUnit.MILLISECONDS)
            .build()

        /**
         * Only a "kaspatest:" prefix selects Testnet; every other address, including an empty one,
         * maps to Mainnet.
         */
        fun networkForAddress(address: String): CoreNetwork {
            val normalized = address.trim().lowercase(Locale.US)
            return if (normalized.startsWith("kaspatest:")) {
                CoreNetwork.Testnet
            } else {
                CoreNetwork.Mainnet
            }
        }
    }
}
