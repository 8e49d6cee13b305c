/*
 * Keeps the chat composer's attachment drafts in memory per owner key (a direct conversation or a
 * group) and publishes them, the retiring ids and the pending editor routes as flows for the UI to
 * observe. Drafts enter as Staging placeholders through stage or stageArchiveSources.
 * stagePrivately copies each source into private storage and turns the draft Ready or Failed, and
 * Ready drafts are written to the draft store. A send first calls requestSend, which claims a
 * per-owner send slot tied to the current wallet activation generation and emits a request. The
 * consumer then drives dispatchSnapshot, beginDispatch, handoffDispatch and finally
 * markDispatchAccepted or markDispatchRejected, which release the slot. All writes to the shared
 * maps go through one lock, and in-place draft rewrites bump storageRevision so later checks can
 * tell whether another edit came in between.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.MotionDurationScale
import androidx.core.content.FileProvider
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so every screen sees the same draft map, send slots and background
 * scope.
 */
internal object ChatComposerAttachmentDraftRuntime {
    /**
     * Guards writes to the draft map, the retiring ids and the caption bindings, and the
     * check-then-claim of send slots; automaticMainCaptionBindings is a plain map, so every access
     * to it needs this lock.
     */
    internal val lock = Any()
    /**
     * Owner key to that owner's drafts in creation order; the whole map is replaced on each change
     * so collectors always receive a new value.
     */
    internal val _drafts = MutableStateFlow<Map<String, List<ChatComposerAttachmentDraft>>>(emptyMap())
    /**
     * Owner key to ids of drafts that were accepted for sending and are waiting out their exit
     * animation before being removed.
     */
    private val _retiringDraftIds = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    /**
     * Up to 16 requests are buffered for slow collectors; on overflow the oldest buffered request
     * is dropped instead of the emitter waiting.
     */
    private val _sendRequests = MutableSharedFlow<ChatComposerAttachmentSendRequest>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Owner key to the draft id whose editor should open; stageArchiveSources writes it, and
     * consumeEditorRequest, remove and activateWallet clear it.
     */
    private val _editorRequests = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Owners currently holding a send slot; entries are added only by acquireSendRequest, so each
     * owner has at most one send in flight.
     */
    private val sendingOwners = ConcurrentHashMap.newKeySet<String>()
    /**
     * Owner key to the request id holding the slot, so a release by a stale request cannot free a
     * newer request's slot.
     */
    private val activeSendRequestIds = ConcurrentHashMap<String, String>()
    /**
     * Request id to a record of main composer text placed into an attachment caption, kept so the
     * caption can be restored if that attachment is not accepted.
     */
    private val automaticMainCaptionBindings = mutableMapOf<String, ChatComposerAutomaticMainCaptionBinding>()
    /**
     * SupervisorJob keeps one failing background copy, persist or delete from cancelling the other
     * jobs in this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Caption writes for one owner and draft pair collapse into a single commit 450 ms after the
     * last schedule call.
     */
    private val captionPersistence = ChatComposerCaptionPersistenceDebouncer<ChatComposerCaptionPersistenceKey>(
        ioScope,
        450L
    ) { key ->
        // Read the freshest in-memory caption at COMMIT time: rapid edits collapse
        // into a single store write that carries only the latest text.
        val ready = synchronized(lock) {
            // For example, typing three characters within 450 ms schedules three times but runs
            // this lookup once, with the text that is current at that moment.
            _drafts.value[key.ownerKey].orEmpty()
                .firstOrNull { it.id == key.draftId }
                ?.takeIf { it.phase == ChatComposerAttachmentDraftPhase.Ready }
        }
        // Only Ready drafts are persisted; a removed, Staging or Failed draft yields null and
        // nothing is written.
        ready?.let { storeOrNull()?.persist(it) }
    }

    /**
     * Read-only views of the private flows; callers change state only through this object's
     * methods.
     */
    val drafts: StateFlow<Map<String, List<ChatComposerAttachmentDraft>>> = _drafts.asStateFlow()
    val retiringDraftIds: StateFlow<Map<String, Set<String>>> = _retiringDraftIds.asStateFlow()
    val sendRequests: SharedFlow<ChatComposerAttachmentSendRequest> = _sendRequests.asSharedFlow()
    val editorRequests: StateFlow<Map<String, String>> = _editorRequests.asStateFlow()
    /**
     * Null means no wallet is active: stageArchiveSources then stages nothing and the store load
     * helper returns an empty list.
     */
    @Volatile
    internal var activeWalletProvenance: ChatWalletProvenance? = null
    /**
     * Incremented by each activateWallet call; send requests capture it, and any mismatch later
     * makes them lose ownership.
     */
    private val walletActivationGeneration = AtomicLong()
    /**
     * Set to the current generation only after the restored drafts are published, and to 0 while
     * activation runs; generations start at 1, so no send can be acquired in that window.
     */
    private val walletActivationReadyGeneration = AtomicLong()
    @Volatile
    internal var applicationContext: Context? = null

    /**
     * Trimming makes " abc" and "abc" map to the same key, "direct:abc"; the prefixes keep direct
     * and group ids apart.
     */
    fun directOwnerKey(conversationId: String): String {
        return "direct:${conversationId.trim()}"
    }

    fun groupOwnerKey(groupId: String): String {
        return "group:${groupId.trim()}"
    }

    /**
     * Switches the runtime to a wallet: it resets send state, restores that wallet's stored drafts
     * and merges them with matching in-memory drafts.
     */
    suspend fun activateWallet(context: Context, walletProvenance: ChatWalletProvenance?) {
        // Resetting the slots and bindings before the first suspension makes every in-flight
        // request of the previous activation fail its ownership check from this point on.
        val generation = synchronized(lock) {
            val next = walletActivationGeneration.incrementAndGet()
            walletActivationReadyGeneration.set(0L)
            _retiringDraftIds.value = emptyMap()
            automaticMainCaptionBindings.clear()
            activeSendRequestIds.clear()
            sendingOwners.clear()
            next
        }
        // Pending debounced writes belong to the previous activation's drafts and are dropped
        // instead of firing against the new wallet.
        captionPersistence.cancelAll()
        val appContext = context.applicationContext
        applicationContext = appContext
        activeWalletProvenance = walletProvenance
        ChatComposerAttachmentVoiceDependencyWorker.installAsyncStartup(appContext)
        // Reading the store is blocking IO, so it runs off the caller's dispatcher.
        val restored = withContext(Dispatchers.IO) {
            restoreActivatedWalletDrafts(walletProvenance, appContext)
        }
        // A newer activateWallet call started during the restore, so this result is stale; the
        // newer call publishes its own.
        if (walletActivationGeneration.get() != generation) return
        // The generation is checked again under the lock because another activation could begin
        // between the check above and acquiring the lock.
        synchronized(lock) {
            if (walletActivationGeneration.get() == generation) {
                // Keeps drafts staged for the same wallet while the restore ran; when the
                // provenance is null, no in-memory draft survives.
                val previousDrafts = _drafts.value.values
                    .flatten()
                    .filter { draft -> walletProvenance != null && draft.walletProvenance == walletProvenance }
                // Restored drafts come first, so distinctBy keeps the stored copy when an id
                // appears in both lists; sorting before groupBy keeps each owner's list in
                // creation order.
                _drafts.value = (restored + previousDrafts)
                    .distinctBy { it.id }
                    .sortedBy { it.createdAtMillis }
                    .groupBy { it.ownerKey }
                // From here acquireSendRequest can succeed for this generation.
                walletActivationReadyGeneration.set(generation)
            }
        }
        // Wallet switches must never revive a previous owner's attachment editor route.
        _editorRequests.value = emptyMap()
    }

    /**
     * Claims the owner's send slot only when the activation is current and finished; Set.add
     * returns false while another request holds the slot.
     */
    private fun acquireSendRequest(
        ownerKey: String,
        requestId: String,
        activationGeneration: Long
    ): Boolean = synchronized(lock) {
        walletActivationGeneration.get() == activationGeneration &&
        walletActivationReadyGeneration.get() == activationGeneration &&
            sendingOwners.add(ownerKey).also { admitted ->
                if (admitted) activeSendRequestIds[ownerKey] = requestId
            }
    }

    /**
     * True only while [request]'s wallet generation is still active and it
     * still owns its owner's send slot.
     */
    private fun ownsSendRequest(request: ChatComposerAttachmentSendRequest): Boolean =
        walletActivationGeneration.get() == request.walletActivationGeneration &&
            walletActivationReadyGeneration.get() == request.walletActivationGeneration &&
            activeSendRequestIds[request.ownerKey] == request.requestId

    /** Ownership check for [request] under the runtime lock. */
    fun canDispatch(request: ChatComposerAttachmentSendRequest): Boolean = synchronized(lock) {
        ownsSendRequest(request)
    }

    /**
     * Locking wrapper for callers that do not already hold the lock.
     */
    private fun releaseSendRequest(ownerKey: String, requestId: String) {
        synchronized(lock) {
            releaseSendRequestLocked(ownerKey, requestId)
        }
    }

    /**
     * The two-argument remove deletes only if this request still holds the slot, and the owner is
     * freed from sendingOwners only in that case.
     */
    private fun releaseSendRequestLocked(ownerKey: String, requestId: String) {
        if (activeSendRequestIds.remove(ownerKey, requestId)) {
            sendingOwners.remove(ownerKey)
        }
    }

    /**
     * Same as stageArchiveSources, but non-editable sources are rejected and the first staged
     * draft is routed to the editor.
     */
    suspend fun stageArchiveSourcesForEditor(
        context: Context,
        ownerKey: String,
        sources: List<ChatComposerAttachmentArchiveSource>
    ): List<String> = stageArchiveSources(
        context = context,
        ownerKey = ownerKey,
        sources = sources,
        openEditor = true
    )

    /**
     * Stages local files as drafts for the active wallet, all or nothing: if any source cannot be
     * used, nothing is staged and the result is empty.
     */
    suspend fun stageArchiveSources(
        context: Context,
        ownerKey: String,
        sources: List<ChatComposerAttachmentArchiveSource>,
        openEditor: Boolean = false
    ): List<String> {
        // Without an active wallet or a non-blank owner key, nothing is staged.
        val walletProvenance = activeWalletProvenance ?: return emptyList()
        val normalizedOwnerKey = ownerKey.trim().takeIf { it.isNotEmpty() } ?: return emptyList()
        val appContext = context.applicationContext
        applicationContext = appContext
        // Each source must resolve to an existing, readable, non-empty file; a failure in
        // canonicalFile counts as unusable.
        val candidates = sources.mapIndexedNotNull { index, source ->
            val canonicalFile = runCatching {
                File(source.localPath).canonicalFile
            }.getOrNull()?.takeIf { it.isFile && it.canRead() && it.length() > 0L }
                ?: return@mapIndexedNotNull null
            // Normalized for prefix checks, for example " Image/PNG " becomes "image/png"; a blank
            // type becomes the generic binary type.
            val mimeType = source.mimeType.trim().lowercase(Locale.US).ifBlank {
                "application/octet-stream"
            }
            val fileName = source.fileName.trim().ifBlank { canonicalFile.name }
            // The editor only opens images and PDFs.
            if (openEditor && !mimeType.startsWith("image/") && !isPdfAttachment(mimeType, fileName)) {
                return@mapIndexedNotNull null
            }
            // getUriForFile throws for files outside the provider's configured paths, and such a
            // source is dropped.
            val contentUri = runCatching {
                FileProvider.getUriForFile(
                    appContext,
                    "com.alnemex.app.fileprovider",
                    canonicalFile
                )
            }.getOrNull() ?: return@mapIndexedNotNull null
            // The draft id is chosen here so it is known before the placeholder is published.
            ChatComposerArchiveStageCandidate(
                draftId = UUID.randomUUID().toString().lowercase(Locale.US),
                sourceIndex = index,
                sourceUri = contentUri,
                preparationHint = ChatAttachmentPreparationHint(
                    mimeType = mimeType,
                    fileName = fileName
                )
            )
        }
        // For example, three sources with one unreadable file give two candidates, which is not
        // three, so the call returns empty and stages nothing.
        if (candidates.isEmpty() || candidates.size != sources.size) return emptyList()
        val ids = withContext(Dispatchers.IO) {
            // Adding the source index keeps input order: a base of 1000 gives 1000, 1001 and 1002,
            // which the creation-time sorts preserve.
            val createdAt = System.currentTimeMillis()
            val staged = candidates.map { candidate ->
                ChatComposerAttachmentDraft(
                    id = candidate.draftId,
                    ownerKey = normalizedOwnerKey,
                    sourceUri = candidate.sourceUri.toString(),
                    sendUri = candidate.sourceUri.toString(),
                    sourceFilePath = "",
                    preparationHint = candidate.preparationHint,
                    kind = draftKind(candidate.preparationHint),
                    displayName = candidate.preparationHint.fileName,
                    caption = "",
                    walletProvenance = walletProvenance,
                    replySnapshot = null,
                    createdAtMillis = createdAt + candidate.sourceIndex,
                    phase = ChatComposerAttachmentDraftPhase.Staging
                )
            }
            // The placeholders are appended to the owner's list under the lock, so concurrent
            // stages for the same owner are not lost.
            synchronized(lock) {
                val current = _drafts.value
                _drafts.value = current + (
                    normalizedOwnerKey to (current[normalizedOwnerKey].orEmpty() + staged)
                )
            }
            // Copies run one after another inside this IO block, so the function returns only
            // after each draft became Ready or Failed, unlike stage, which launches them.
            staged.forEach { stagePrivately(appContext, it) }
            staged.map { it.id }
        }
        // Only the first staged draft is routed to the editor, and the route replaces any earlier
        // request for this owner.
        if (openEditor) {
            ids.firstOrNull()?.let { firstId ->
                _editorRequests.value = _editorRequests.value + (normalizedOwnerKey to firstId)
            }
        }
        return ids
    }

    /**
     * Clears the route only if it still names this draft, so a newer request for the same owner
     * survives.
     */
    fun consumeEditorRequest(ownerKey: String, draftId: String) {
        if (_editorRequests.value[ownerKey] == draftId) {
            _editorRequests.value = _editorRequests.value - ownerKey
        }
    }

    /**
     * Publishes placeholders immediately and returns their ids; copying into private storage
     * continues in the background.
     */
    fun stage(
        context: Context,
        ownerKey: String,
        uris: List<Uri>,
        preparationHints: List<ChatAttachmentPreparationHint>,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?,
        cameraCapture: ProcessOwnedCameraCapture? = null
    ): List<String> {
        // Each uri needs a matching hint; a violated precondition throws IllegalArgumentException
        // before any draft is created.
        require(uris.isNotEmpty() && uris.size == preparationHints.size)
        // A camera capture belongs to exactly one uri, because it is attached to the first draft
        // only.
        require(cameraCapture == null || uris.size == 1)
        val normalizedOwnerKey = ownerKey.trim()
        require(normalizedOwnerKey.isNotEmpty())
        val appContext = context.applicationContext
        applicationContext = appContext
        val createdAt = System.currentTimeMillis()
        // Only content uris are accepted, since stagePrivately reads them through the content
        // resolver.
        val drafts = uris.mapIndexed { index, uri ->
            require(uri.scheme.equals("content", ignoreCase = true)) {
                "composer_attachment_source_scheme"
            }
            val hint = preparationHints[index]
            ChatComposerAttachmentDraft(
                id = UUID.randomUUID().toString().lowercase(Locale.US),
                ownerKey = normalizedOwnerKey,
                sourceUri = uri.toString(),
                sendUri = uri.toString(),
                sourceFilePath = "",
                preparationHint = hint,
                kind = draftKind(hint),
                displayName = hint.fileName.trim().ifEmpty {
                    // Fallback name: the last path segment after its final slash, for example
                    // "IMG_1.jpg", otherwise a localized default text.
                    uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                        ?: alnemexText("Anhang")
                },
                caption = if (index == 0) captionSnapshot.caption ?: "" else "",
                walletProvenance = walletProvenance,
                replySnapshot = if (index == 0) replySnapshot else null,
                createdAtMillis = createdAt + index,
                phase = ChatComposerAttachmentDraftPhase.Staging,
                // The capture descriptor (if any) rides only on the first draft.
                cameraCapture = if (index == 0) cameraCapture else null
            )
        }
        // Appended under the lock so concurrent stage calls for one owner both land.
        synchronized(lock) {
            val current = _drafts.value
            _drafts.value = current + (
                normalizedOwnerKey to current[normalizedOwnerKey].orEmpty() + drafts
                )
        }
        // Each copy runs in its own coroutine and may finish in any order; each result is put back
        // by id through replaceIfPresent.
        drafts.forEach { draft ->
            ioScope.launch {
                stagePrivately(appContext, draft)
            }
        }
        return drafts.map { it.id }
    }

    /**
     * A manual caption edit ends any automatic main-text binding on this draft, so
     * completeSendRequest cannot later overwrite the user's text.
     */
    fun updateCaption(ownerKey: String, draftId: String, caption: String) {
        synchronized(lock) {
            automaticMainCaptionBindings.entries.removeAll { (_, binding) ->
                binding.ownerKey == ownerKey && binding.attachmentDraftId == draftId
            }
        }
        // The caption goes through the same clamp as other chat text drafts.
        val clamped = alnemexClampChatTextDraft(caption)
        // persistReady is false so update neither writes at once nor cancels the pending debounced
        // write.
        val changed = update(ownerKey, draftId, persistReady = false) {
            it.copy(caption = clamped)
        }
        // Caption edits are written through a trailing-edge debouncer instead of
        // an immediate store write.
        if (changed) {
            captionPersistence.schedule(
                ChatComposerCaptionPersistenceKey(ownerKey, draftId)
            )
        }
    }

    /**
     * Applies an exported editor result to the draft on the IO dispatcher; any exception becomes
     * false.
     */
    suspend fun updateEditedCopy(
        context: Context,
        ownerKey: String,
        draftId: String,
        exportedFile: File,
        mimeType: String
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            resolveEditedCopy(exportedFile, context, ownerKey, mimeType, draftId)
        }.getOrDefault(false)
    }

    /**
     * Removes a draft from the tray and the store unless its voice note is recording or
     * finalizing.
     */
    fun remove(ownerKey: String, draftId: String) {
        val removed = synchronized(lock) {
            automaticMainCaptionBindings.entries.removeAll { (_, binding) ->
                binding.ownerKey == ownerKey && binding.attachmentDraftId == draftId
            }
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            val draft = list.firstOrNull { it.id == draftId }
                ?: return
            // A draft whose voice phase forbids removal stays in the tray.
            if (!chatComposerAttachmentDraftCanBeRemoved(draft.voicePhase)) {
                return
            }
            // Removing the last draft drops the owner key, so observers see no entry rather than
            // an empty list.
            val updated = list.filterNot { it.id == draftId }
            _drafts.value = if (updated.isEmpty()) {
                current - ownerKey
            } else {
                current + (ownerKey to updated)
            }
            // The id also leaves the owner's retiring set, and the key goes away when that set
            // becomes empty.
            _retiringDraftIds.value = _retiringDraftIds.value.let { retiring ->
                val remaining = retiring[ownerKey].orEmpty() - draftId
                if (remaining.isEmpty()) {
                    retiring - ownerKey
                } else {
                    retiring + (ownerKey to remaining)
                }
            }
            // The removed draft is returned so the store delete can run outside the lock.
            draft
        }
        // Cancel any pending caption write so it cannot fire after the draft is deleted.
        captionPersistence.cancel(
            ChatComposerCaptionPersistenceKey(ownerKey, draftId)
        )
        // A pending editor route to this draft is dropped, so the editor does not open for a draft
        // that no longer exists.
        consumeEditorRequest(ownerKey, draftId)
        // The store delete runs in the background; with no context yet, storeOrNull is null and
        // nothing is deleted.
        ioScope.launch {
            storeOrNull()?.delete(removed.id)
        }
    }

    /**
     * Sends the owner's drafts without consuming any main composer text.
     */
    fun requestSend(ownerKey: String): Boolean {
        val normalizedOwnerKey = ownerKey.trim()
        // The generation is read before the checks, so an activation that starts later makes
        // acquireSendRequest fail.
        val activationGeneration = walletActivationGeneration.get()
        val requestId = UUID.randomUUID().toString().lowercase(Locale.US)
        // An empty tray, or any draft not ready to send, returns false without claiming the slot.
        val currentDrafts = _drafts.value[normalizedOwnerKey].orEmpty()
        if (currentDrafts.isEmpty()) return false
        if (currentDrafts.any { !it.readyToSend }) return false
        if (!acquireSendRequest(normalizedOwnerKey, requestId, activationGeneration)) return false
        val emitted = _sendRequests.tryEmit(
            ChatComposerAttachmentSendRequest(
                ownerKey = normalizedOwnerKey,
                requestId = requestId,
                walletActivationGeneration = activationGeneration,
                consumedMainDraft = null
            )
        )
        // If the emit fails, the slot is freed at once so the owner can send again.
        if (!emitted) releaseSendRequest(normalizedOwnerKey, requestId)
        return emitted
    }

    /**
     * Binds meaningful main composer text to the first empty attachment caption
     * and emits a send request for the owner's drafts.
     */
    suspend fun requestSend(
        ownerKey: String,
        mainComposerText: String
    ): Boolean {
        // The owner key is trimmed here, so every later map access uses the same key as the stage
        // calls.
        val normalizedOwnerKey = ownerKey.trim()
        val activationGeneration = walletActivationGeneration.get()
        val requestId = UUID.randomUUID().toString().lowercase(Locale.US)
        val currentDrafts = _drafts.value[normalizedOwnerKey].orEmpty()
        if (currentDrafts.isEmpty()) return false
        if (currentDrafts.any { !it.readyToSend }) return false
        if (!acquireSendRequest(normalizedOwnerKey, requestId, activationGeneration)) return false
        // The text is clamped before use; blank text means no caption binding at all.
        val meaningfulText = alnemexClampChatTextDraft(mainComposerText).takeIf {
            it.isNotBlank()
        }
        // The registry snapshot pairs the text with a generation, which later identifies which
        // main draft revision this send consumed.
        val trustedSnapshot = meaningfulText?.let { text ->
            ChatComposerMainDraftRevisionRegistry.snapshot(normalizedOwnerKey, text)
        }

        // Bind the snapshot text to the first empty caption before the request
        // is emitted; the original draft is kept for rollback.
        var originalCaptionDraft: ChatComposerAttachmentDraft? = null
        // Readiness is checked again under the lock, because drafts could change after the
        // unlocked checks above.
        val boundCaptionDraft = trustedSnapshot?.let { snapshot ->
            synchronized(lock) {
                val current = _drafts.value
                val list = current[normalizedOwnerKey].orEmpty()
                if (list.isEmpty() || !list.all { it.readyToSend }) {
                    null
                } else {
                    // For example, captions ["hi", "", ""] give index 1, so the second draft takes
                    // the main text.
                    val index = firstEmptyComposerAttachmentCaptionIndex(
                        list.map { it.caption }
                    ) ?: return@synchronized null
                    val original = list[index]
                    val bound = original.copy(
                        caption = snapshot.text,
                        storageRevision = original.storageRevision + 1L
                    )
                    originalCaptionDraft = original
                    val next = list.toMutableList().apply {
                        this[index] = bound
                    }
                    _drafts.value = current + (normalizedOwnerKey to next.toList())
                    bound
                }
            }
        }
        // The pending debounced write is cancelled so it cannot race this explicit write of the
        // bound caption.
        boundCaptionDraft?.let { draftCommittedCaption ->
            // The bound caption must be persisted before the request is emitted.
            captionPersistence.cancel(
                ChatComposerCaptionPersistenceKey(
                    ownerKey = normalizedOwnerKey,
                    draftId = draftCommittedCaption.id
                )
            )
            // The store is written and then read back: the send goes ahead only if the stored
            // record has the same id, caption and revision; a missing store or a mismatch throws.
            val persisted = try {
                withContext(Dispatchers.IO) {
                    checkNotNull(storeOrNull()) { "composer_draft_store_unavailable" }
                        .persist(draftCommittedCaption)
                    checkNotNull(storeOrNull()).load().firstOrNull {
                        it.id == draftCommittedCaption.id &&
                            it.caption == draftCommittedCaption.caption &&
                            it.storageRevision == draftCommittedCaption.storageRevision
                    } ?: error("composer_draft_store_verification_failed")
                }
                true
            } catch (cancelled: CancellationException) {
                withContext(NonCancellable) {
                    rollbackBoundMainCaption(
                        ownerKey = normalizedOwnerKey,
                        original = checkNotNull(originalCaptionDraft),
                        bound = draftCommittedCaption
                    )
                }
                releaseSendRequest(normalizedOwnerKey, requestId)
                throw cancelled
            } catch (_: Throwable) {
                false
            }
            if (!persisted) {
                rollbackBoundMainCaption(
                    ownerKey = normalizedOwnerKey,
                    original = checkNotNull(originalCaptionDraft),
                    bound = draftCommittedCaption
                )
                releaseSendRequest(normalizedOwnerKey, requestId)
                return false
            }
        }

        // The main text counts as consumed only if the bound draft still holds the snapshot text
        // at the bound revision; if it was edited meanwhile, the request carries no consumed
        // draft.
        val consumedMainDraft = trustedSnapshot?.let { snapshot ->
            boundCaptionDraft?.takeIf { draft ->
                synchronized(lock) {
                    val list = _drafts.value[normalizedOwnerKey].orEmpty()
                    list.firstOrNull { it.id == draft.id }?.let { current ->
                        current.caption == snapshot.text &&
                            current.storageRevision == draft.storageRevision
                    } == true
                }
            }?.let { draftAtEmission ->
                ChatComposerConsumedMainDraft(
                    ownerKey = normalizedOwnerKey,
                    generation = snapshot.generation,
                    text = snapshot.text,
                    attachmentDraftId = draftAtEmission.id
                )
            }
        }
        // Drafts may have been removed or sent back to staging during the store write, so
        // readiness is checked again before emitting.
        val currentDraftsAfterBinding = _drafts.value[normalizedOwnerKey].orEmpty()
        if (currentDraftsAfterBinding.isEmpty() ||
            !currentDraftsAfterBinding.all { it.readyToSend }
        ) {
            boundCaptionDraft?.let { draftWithDurableCaption ->
                originalCaptionDraft?.let { original ->
                    rollbackBoundMainCaption(
                        ownerKey = normalizedOwnerKey,
                        original = original,
                        bound = draftWithDurableCaption
                    )
                }
            }
            releaseSendRequest(normalizedOwnerKey, requestId)
            return false
        }

        // A request that lost ownership after the caption commit must not be emitted.
        if (!ownsSendRequest(
                ChatComposerAttachmentSendRequest(
                    ownerKey = normalizedOwnerKey,
                    requestId = requestId,
                    walletActivationGeneration = activationGeneration
                )
            )
        ) {
            // Ownership is gone, through a new activation or another slot holder, so the caption
            // is rolled back but the slot is not released here.
            boundCaptionDraft?.let { draft ->
                originalCaptionDraft?.let { original ->
                    rollbackBoundMainCaption(
                        ownerKey = normalizedOwnerKey,
                        original = original,
                        bound = draft
                    )
                }
            }
            return false
        }
        // Records the caption before binding and the revision after it, so completeSendRequest can
        // restore exactly that revision.
        val provisionalAutomaticBinding = consumedMainDraft?.let { binding ->
            ChatComposerAutomaticMainCaptionBinding(
                requestId = requestId,
                ownerKey = normalizedOwnerKey,
                attachmentDraftId = binding.attachmentDraftId,
                text = binding.text,
                previousCaption = checkNotNull(originalCaptionDraft).caption,
                storageRevision = checkNotNull(boundCaptionDraft).storageRevision
            )
        }
        // The binding is registered before the emit, so a consumer that handles the request at
        // once already finds it.
        if (provisionalAutomaticBinding != null) {
            synchronized(lock) {
                automaticMainCaptionBindings[requestId] = provisionalAutomaticBinding
            }
        }
        val emitted = _sendRequests.tryEmit(
            ChatComposerAttachmentSendRequest(
                ownerKey = normalizedOwnerKey,
                requestId = requestId,
                walletActivationGeneration = activationGeneration,
                consumedMainDraft = consumedMainDraft
            )
        )
        // On a failed emit the binding, the bound caption and the slot are all undone.
        if (!emitted) {
            if (provisionalAutomaticBinding != null) {
                synchronized(lock) {
                    automaticMainCaptionBindings.remove(requestId)
                }
            }
            boundCaptionDraft?.let { draft ->
                originalCaptionDraft?.let { original ->
                    rollbackBoundMainCaption(
                        ownerKey = normalizedOwnerKey,
                        original = original,
                        bound = draft
                    )
                }
            }
            releaseSendRequest(normalizedOwnerKey, requestId)
            return false
        }
        return true
    }

    /**
     * Resolves the automatic caption binding of [request]. Returns the consumed
     * main draft when the bound attachment was accepted; otherwise restores the
     * previous caption and returns the consumed main draft only if that
     * restoration could not be persisted.
     */
    suspend fun completeSendRequest(
        request: ChatComposerAttachmentSendRequest,
        acceptedIds: Set<String>
    ): ChatComposerConsumedMainDraft? {
        // A request without a consumed main draft has no binding to resolve.
        val ownership = request.consumedMainDraft ?: return null
        // The binding is removed on first use, so a second completion of the same request returns
        // null.
        val binding = synchronized(lock) {
            automaticMainCaptionBindings.remove(request.requestId)
        } ?: return null
        // A binding that does not match the request's ownership record resolves nothing.
        if (binding.requestId != request.requestId ||
            binding.ownerKey != request.ownerKey ||
            binding.attachmentDraftId != ownership.attachmentDraftId ||
            binding.text != ownership.text
        ) {
            return null
        }
        // The bound attachment was accepted, so the main text went out with it and counts as
        // consumed.
        if (binding.attachmentDraftId in acceptedIds) {
            return ownership
        }
        // The previous caption is restored only if the draft still has the bound text at the
        // binding's revision; beginDispatch and update move that revision forward while the
        // caption stays the same.
        val restored = synchronized(lock) {
            val current = _drafts.value
            val list = current[binding.ownerKey].orEmpty()
            val index = list.indexOfFirst {
                it.id == binding.attachmentDraftId &&
                    it.caption == binding.text &&
                    it.storageRevision == binding.storageRevision
            }
            if (index < 0) {
                null
            } else {
                val updated = list[index].copy(
                    caption = binding.previousCaption,
                    storageRevision = list[index].storageRevision + 1L
                )
                val next = list.toMutableList().apply { this[index] = updated }
                _drafts.value = current + (binding.ownerKey to next.toList())
                updated
            }
        } ?: return null
        // The restored caption must be written and read back intact before the main text is
        // released back to the composer.
        val durable = withContext(Dispatchers.IO) {
            runCatching {
                val store = checkNotNull(storeOrNull())
                store.persist(restored)
                store.load().any {
                    it.id == restored.id &&
                        it.caption == restored.caption &&
                        it.storageRevision == restored.storageRevision
                }
            }.getOrDefault(false)
        }
        // The restore did not reach the store, so the bound text returns in memory at one revision
        // higher, for example 7 becomes 8, and the main text still counts as consumed.
        if (!durable) {
            synchronized(lock) {
                val current = _drafts.value
                val list = current[binding.ownerKey].orEmpty()
                val index = list.indexOfFirst {
                    it.id == binding.attachmentDraftId &&
                        it.caption == binding.previousCaption &&
                        it.storageRevision == restored.storageRevision
                }
                if (index >= 0) {
                    val reverted = list[index].copy(
                        caption = binding.text,
                        storageRevision = restored.storageRevision + 1L
                    )
                    val next = list.toMutableList().apply { this[index] = reverted }
                    _drafts.value = current + (binding.ownerKey to next.toList())
                }
            }
            return ownership
        }
        // The restore is durable, so the caller keeps its main composer text.
        return null
    }

    /** Restores [original] only while the exact [bound] caption revision is still current. */
    internal suspend fun rollbackBoundMainCaption(
        ownerKey: String,
        original: ChatComposerAttachmentDraft,
        bound: ChatComposerAttachmentDraft
    ) {
        // Rolls back only if the draft still has the exact bound caption and revision; any later
        // edit or a removal leaves it untouched.
        val rolledBack = synchronized(lock) {
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            val index = list.indexOfFirst {
                it.id == bound.id &&
                    it.caption == bound.caption &&
                    it.storageRevision == bound.storageRevision
            }
            if (index < 0) {
                null
            } else {
                // The original content comes back with a revision above the bound one, for example
                // 4 becomes 5, so revisions only ever increase.
                val updated = original.copy(storageRevision = bound.storageRevision + 1L)
                val next = list.toMutableList().apply { this[index] = updated }
                _drafts.value = current + (ownerKey to next.toList())
                updated
            }
        } ?: return
        // Persisting is best effort here; when there is no store, only the in-memory state
        // changes.
        withContext(Dispatchers.IO) {
            storeOrNull()?.persist(rolledBack)
        }
    }

    /** Ready drafts of an owned send request, in creation order. */
    fun dispatchSnapshot(
        request: ChatComposerAttachmentSendRequest
    ): List<ChatComposerAttachmentDraft> = synchronized(lock) {
        // Staging and Failed drafts are left out, and a request that lost ownership gets an empty
        // list.
        if (!ownsSendRequest(request)) emptyList()
        else _drafts.value[request.ownerKey].orEmpty()
            .filter { it.phase == ChatComposerAttachmentDraftPhase.Ready }
            .sortedBy { it.createdAtMillis }
    }

    /**
     * Cancels any pending caption write for [draftId], then marks it with a
     * unique dispatch ID and persists the marker.
     */
    suspend fun beginDispatch(
        request: ChatComposerAttachmentSendRequest,
        draftId: String
    ): ChatComposerAttachmentDraft? {
        val ownerKey = request.ownerKey
        // A cheap unlocked ownership check before the pending caption write is cancelled.
        if (!canDispatch(request)) return null
        captionPersistence.cancel(
            ChatComposerCaptionPersistenceKey(ownerKey, draftId)
        )
        // The upload id is generated outside the lock to keep the locked section short.
        val dispatchUploadId = UUID.randomUUID().toString().lowercase(Locale.US)
        val claimed = synchronized(lock) {
            // Ownership is checked again under the lock, since it may have changed after
            // canDispatch.
            if (!ownsSendRequest(request)) return null
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            // Only a Ready draft without a claim matches, so a draft that already carries an
            // upload id returns null.
            val index = list.indexOfFirst {
                it.id == draftId &&
                    it.phase == ChatComposerAttachmentDraftPhase.Ready &&
                    it.dispatchUploadId == null
            }
            if (index < 0) return null
            val original = list[index]
            val updated = original.copy(
                storageRevision = original.storageRevision + 1L,
                dispatchUploadId = dispatchUploadId
            )
            // The caption does not change when it is claimed, so any automatic binding moves to
            // the new revision and stays restorable.
            advanceAutomaticMainCaptionBindingLocked(
                ownerKey = ownerKey,
                draftId = draftId,
                caption = original.caption,
                previousStorageRevision = original.storageRevision,
                nextStorageRevision = updated.storageRevision
            )
            val next = list.toMutableList().apply { this[index] = updated }
            _drafts.value = current + (ownerKey to next.toList())
            updated
        }
        // The claim is persisted (with the draft's voice note as a dependency of the upload); a lost
        // ownership undoes it, so the draft can be dispatched again later.
        return withContext(Dispatchers.IO) {
            beginDispatchAttempt(claimed, dispatchUploadId, request, ownerKey, draftId)
        }
    }

    /**
     * Runs [enqueue] under the runtime lock, only while the request still owns
     * its send slot and [draft]'s dispatch claim is unchanged.
     */
    fun handoffDispatch(
        request: ChatComposerAttachmentSendRequest,
        draft: ChatComposerAttachmentDraft,
        enqueue: () -> Unit
    ): Boolean = synchronized(lock) {
        // A request that lost ownership is never enqueued.
        if (!ownsSendRequest(request)) return false
        // The tray copy must still carry the same claim and wallet; a cleared or re-made claim, or
        // a wallet switch, makes the handoff fail.
        val current = _drafts.value[request.ownerKey].orEmpty().any {
            it.id == draft.id &&
                it.dispatchUploadId == draft.dispatchUploadId &&
                it.walletProvenance == draft.walletProvenance
        }
        if (!current) {
            false
        } else {
            // enqueue runs while the lock is held, so no activation, release or claim change can
            // come between the check and the enqueue.
            enqueue()
            true
        }
    }

    /**
     * Cancels the rejected upload in the background when a context is known, then clears the claim
     * only if the draft still carries this upload id.
     */
    fun rejectDispatch(ownerKey: String, draftId: String, uploadId: String) {
        applicationContext?.let { appContext ->
            ioScope.launch {
                cancelRejectedUpload(appContext, uploadId)
            }
        }
        clearDispatch(ownerKey, draftId, uploadId)
    }

    /** Retires the accepted drafts after the animation-scaled retirement delay. */
    suspend fun markDispatchAccepted(
        request: ChatComposerAttachmentSendRequest,
        acceptedIds: Collection<String>
    ) {
        // Retirement marks the accepted drafts as retiring, waits, then removes them and frees the
        // slot.
        val ownerKey = request.ownerKey
        // The animation scale comes from the coroutine context and defaults to 1, for example 0.5
        // gives a 70 ms delay and 0 gives none.
        val frameScale = currentCoroutineContext()[MotionDurationScale]?.scaleFactor ?: 1f
        val retirementDelayMillis = chatComposerDraftRetirementDelayMillis(frameScale)
        // NonCancellable lets the marking, removal and slot release finish even if the caller is
        // cancelled during the delay.
        withContext(NonCancellable) {
            val retiringIds = synchronized(lock) {
                // A request that lost ownership returns null here, which skips the whole
                // retirement.
                if (!ownsSendRequest(request)) return@synchronized null
                val owned = _drafts.value[ownerKey].orEmpty()
                // Only accepted ids still in the owner's tray retire; ids that are unknown or
                // already removed are ignored.
                val retiring = acceptedIds.filter { acceptedId -> owned.any { it.id == acceptedId } }
                if (retiring.isNotEmpty()) {
                    _retiringDraftIds.value = _retiringDraftIds.value + (
                        ownerKey to (_retiringDraftIds.value[ownerKey].orEmpty() + retiring)
                    )
                }
                retiring
            } ?: return@withContext
            // The delay gives the tray time to play its exit animation before the drafts
            // disappear.
            delay(retirementDelayMillis)
            val retired = synchronized(lock) {
                // If ownership was lost during the delay, nothing is removed and the slot is not
                // released here.
                if (!ownsSendRequest(request)) return@synchronized emptyList()
                val current = _drafts.value
                val list = current[ownerKey].orEmpty()
                val remaining = list.filterNot { it.id in retiringIds }
                _drafts.value = if (remaining.isEmpty()) {
                    current - ownerKey
                } else {
                    current + (ownerKey to remaining)
                }
                // Retirement clears the owner's whole retiring set, not only this request's ids.
                _retiringDraftIds.value = _retiringDraftIds.value - ownerKey
                // The send is complete here, so the owner may start another one.
                releaseSendRequestLocked(ownerKey, request.requestId)
                list.filter { it.id in retiringIds }
            }
            // Store records are deleted after the lock is released.
            retired.forEach { storeOrNull()?.delete(it.id) }
        }
    }

    /**
     * The drafts stay in the tray; only their retiring marks and the slot are cleared, so the user
     * can try again.
     */
    fun markDispatchRejected(request: ChatComposerAttachmentSendRequest) {
        if (!ownsSendRequest(request)) return
        synchronized(lock) {
            if (!ownsSendRequest(request)) return@synchronized
            _retiringDraftIds.value = _retiringDraftIds.value - request.ownerKey
            releaseSendRequestLocked(request.ownerKey, request.requestId)
        }
    }

    /**
     * Only a Failed draft can be retried; it goes back to Staging with its failure class cleared.
     */
    fun retryStaging(ownerKey: String, draftId: String) {
        val retry = synchronized(lock) {
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            val index = list.indexOfFirst {
                it.id == draftId && it.phase == ChatComposerAttachmentDraftPhase.Failed
            }.takeIf { it >= 0 } ?: return
            val updated = list[index].copy(
                storageRevision = list[index].storageRevision + 1,
                phase = ChatComposerAttachmentDraftPhase.Staging,
                failureClass = null
            )
            val next = list.toMutableList().apply { this[index] = updated }
            _drafts.value = current + (ownerKey to next.toList())
            updated
        }
        // Without a stored application context the draft stays in Staging and no copy is started.
        applicationContext?.let { appContext ->
            ioScope.launch {
                stagePrivately(appContext, retry)
            }
        }
    }

    /**
     * Puts a prepared draft back in the background; replaceIfPresent keeps the caption, reply,
     * revision and claim that are current in memory.
     */
    fun sourceReady(draft: ChatComposerAttachmentDraft) {
        ioScope.launch {
            replaceIfPresent(draft.ownerKey, draft.id, draft)?.let { ready ->
                storeOrNull()?.persist(ready)
            }
        }
    }

    fun updateVoicePhase(
        ownerKey: String,
        draftId: String,
        phase: ChatComposerAttachmentVoicePhase
    ) {
        // Goes through update, so a Ready draft is persisted at once with its new voice phase.
        update(ownerKey, draftId) { it.copy(voicePhase = phase) }
    }

    /**
     * A failure keeps an existing voice file usable by returning to Ready; only a draft with no
     * file ends in Failed.
     */
    fun markVoiceFailure(ownerKey: String, draftId: String) {
        update(ownerKey, draftId) {
            it.copy(
                voicePhase = if (it.voiceFilePath == null) {
                    ChatComposerAttachmentVoicePhase.Failed
                } else {
                    ChatComposerAttachmentVoicePhase.Ready
                }
            )
        }
    }

    /** Copies a recorded voice note into draft storage and attaches it to the draft. */
    suspend fun updateVoiceCopy(
        context: Context,
        ownerKey: String,
        draftId: String,
        source: File,
        durationMillis: Int,
        waveformBars: List<Float>
    ): Boolean = withContext(Dispatchers.IO) {
        // The store adopts the recording for this draft id; update returns false if the draft was
        // removed meanwhile.
        runCatching {
            val store = ChatComposerAttachmentDraftStore(context.applicationContext)
            val stored = store.adoptVoiceCopy(draftId = draftId, source = source)
            update(ownerKey, draftId) { current ->
                current.copy(
                    voiceFilePath = stored.file.absolutePath,
                    voiceDurationMillis = durationMillis,
                    voiceWaveformBars = waveformBars,
                    voicePhase = ChatComposerAttachmentVoicePhase.Ready
                )
            }
        }.getOrDefault(false)
    }

    /** Detaches the voice note from the draft and deletes its copy. */
    fun removeVoiceCopy(ownerKey: String, draftId: String) {
        // The path is captured inside the transform, which runs under the lock, so the file that
        // gets deleted is the one that was detached.
        var path: String? = null
        if (update(ownerKey, draftId) {
                path = it.voiceFilePath
                it.copy(
                    voiceFilePath = null,
                    voiceDurationMillis = 0,
                    voiceWaveformBars = emptyList(),
                    voicePhase = ChatComposerAttachmentVoicePhase.None
                )
            }
        ) {
            // The copy is deleted only when the draft still existed and had a voice file.
            val voicePath = path
            if (voicePath != null) {
                ioScope.launch {
                    val store = storeOrNull() ?: return@launch
                    store.deleteVoiceCopy(draftId, voicePath)
                }
            }
        }
    }

    /**
     * Applies transform under the lock and always bumps the revision by one, for example from 3 to
     * 4, even if transform changed nothing.
     */
    internal fun update(
        ownerKey: String,
        draftId: String,
        persistReady: Boolean = true,
        transform: (ChatComposerAttachmentDraft) -> ChatComposerAttachmentDraft
    ): Boolean = synchronized(lock) {
        val current = _drafts.value
        val list = current[ownerKey].orEmpty()
        val index = list.indexOfFirst { it.id == draftId }
        if (index < 0) return@synchronized false
        val previous = list[index]
        val mutableList = list.toMutableList()
        val transformed = transform(previous)
            .copy(
            storageRevision = previous.storageRevision + 1L
            )
        mutableList[index] = transformed
        // The binding follows the draft only while the caption is unchanged; after a caption
        // change the binding keeps the old revision and can no longer match.
        if (transformed.caption == previous.caption) {
            advanceAutomaticMainCaptionBindingLocked(
                ownerKey = ownerKey,
                draftId = draftId,
                caption = previous.caption,
                previousStorageRevision = previous.storageRevision,
                nextStorageRevision = transformed.storageRevision
            )
        }
        _drafts.value = current + (ownerKey to mutableList.toList())
        // An immediate commit makes any pending debounced write for this draft unnecessary.
        if (persistReady) {
            // A pending debounced caption write is superseded by this commit.
            captionPersistence.cancel(
                ChatComposerCaptionPersistenceKey(ownerKey, draftId)
            )
        }
        // Only Ready drafts are written at once; Staging and Failed drafts stay in memory only.
        if (persistReady && mutableList[index].phase == ChatComposerAttachmentDraftPhase.Ready) {
            val readyDraft = mutableList[index]
            ioScope.launch {
                storeOrNull()?.persist(readyDraft)
            }
        }
        true
    }

    /**
     * Removes a dispatch claim only if the draft still carries this upload id, so a newer claim is
     * kept.
     */
    internal fun clearDispatch(ownerKey: String, draftId: String, uploadId: String) {
        val cleared = synchronized(lock) {
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            val index = list.indexOfFirst {
                it.id == draftId && it.dispatchUploadId == uploadId
            }
            if (index < 0) return@synchronized null
            val original = list[index]
            val updated = original.copy(
                storageRevision = original.storageRevision + 1L,
                dispatchUploadId = null
            )
            advanceAutomaticMainCaptionBindingLocked(
                ownerKey = ownerKey,
                draftId = draftId,
                caption = original.caption,
                previousStorageRevision = original.storageRevision,
                nextStorageRevision = updated.storageRevision
            )
            val next = list.toMutableList().apply { this[index] = updated }
            _drafts.value = current + (ownerKey to next.toList())
            updated
        } ?: return
        ioScope.launch {
            storeOrNull()?.persist(cleared)
        }
    }

    /** Must be called while holding [lock]. */
    private fun advanceAutomaticMainCaptionBindingLocked(
        ownerKey: String,
        draftId: String,
        caption: String,
        previousStorageRevision: Long,
        nextStorageRevision: Long
    ) {
        // The binding must match the owner, draft, text and previous revision; any other revision
        // means the caption was changed or restored meanwhile.
        val entry = automaticMainCaptionBindings.entries.firstOrNull { (_, binding) ->
            binding.ownerKey == ownerKey &&
                binding.attachmentDraftId == draftId &&
                binding.text == caption &&
                binding.storageRevision == previousStorageRevision
        } ?: return
        automaticMainCaptionBindings[entry.key] = entry.value.copy(
            storageRevision = nextStorageRevision
        )
    }

    /**
     * Discards the camera target and deletes the stored record; with no context, the record is
     * left in place.
     */
    internal fun cleanupCancelledDraft(draft: ChatComposerAttachmentDraft) {
        // Releases the draft's camera target and its stored record.
        draft.cameraCapture?.target?.let(::discardChatCameraCaptureTarget)
        storeOrNull()?.delete(draft.id)
    }

    // The active wallet's stored drafts, each with the dispatch claim its record holds.
    private fun ChatComposerAttachmentDraftStore.load(): List<ChatComposerAttachmentDraft> =
        activeWalletProvenance?.let { provenance ->
            restoreRecords(provenance).map { it.draft.copy(dispatchUploadId = it.dispatchUploadId) }
        }.orEmpty()

    /**
     * A new store handle bound to the application context is created on every call.
     */
    internal fun storeOrNull(): ChatComposerAttachmentDraftStore? =
        applicationContext?.let(::ChatComposerAttachmentDraftStore)

    /**
     * Blocking copy and metadata work that runs on the caller's thread; a success replaces the
     * placeholder and a failure marks it Failed.
     */
    internal fun stagePrivately(context: Context, placeholder: ChatComposerAttachmentDraft) {
        val store = ChatComposerAttachmentDraftStore(context)
        runCatching {
            val sourceUri = Uri.parse(placeholder.sourceUri)
            // The provider's name and type win over the hint.
            val source = draftSourceMetadata(context, sourceUri, placeholder.preparationHint)
            // The copy is named after the draft id with an extension taken from the resolved name
            // or type.
            val copy = store.copySource(
                draftId = placeholder.id,
                uri = sourceUri,
                extension = draftFileExtension(source.displayName, source.mimeType)
            )
            val hint = ChatAttachmentPreparationHint(
                mimeType = source.mimeType,
                fileName = source.displayName
            ).withResolvedVisualDimensions(context, copy.contentUri)
            // The draft now points at the private copy, and the camera capture is cleared because
            // the copy replaces it.
            placeholder.copy(
                sourceUri = copy.contentUri.toString(),
                sendUri = copy.contentUri.toString(),
                sourceFilePath = copy.file.absolutePath,
                preparationHint = hint,
                kind = draftKind(hint),
                displayName = source.displayName,
                phase = ChatComposerAttachmentDraftPhase.Ready,
                failureClass = null,
                cameraCapture = null
            )
        }.onSuccess { staged ->
            val published = replaceIfPresent(staged.ownerKey, staged.id, staged)
            // A null result means the draft was removed while copying, so the private copy is
            // deleted instead of being kept.
            if (published != null) {
                store.persist(published)
                // The private copy now stands in for the camera target.
                placeholder.cameraCapture?.target?.let(::discardChatCameraCaptureTarget)
            } else {
                store.delete(staged.id)
                placeholder.cameraCapture?.target?.let(::discardChatCameraCaptureTarget)
            }
        }.onFailure { error ->
            update(placeholder.ownerKey, placeholder.id) {
                // Anonymous exception classes have a blank simple name, which is recorded as
                // "StagingFailed".
                it.copy(
                    phase = ChatComposerAttachmentDraftPhase.Failed,
                    failureClass = error.javaClass.simpleName.ifBlank { "StagingFailed" }
                )
            }
        }
    }

    /**
     * Puts a prepared version in place while keeping the user-owned fields and the claim from the
     * in-memory draft; returns null if the draft is gone.
     */
    private fun replaceIfPresent(
        ownerKey: String,
        draftId: String,
        replacement: ChatComposerAttachmentDraft
    ): ChatComposerAttachmentDraft? =
        synchronized(lock) {
            val current = _drafts.value
            val list = current[ownerKey].orEmpty()
            val index = list.indexOfFirst { it.id == draftId }
            if (index < 0) return@synchronized null
            val previous = list[index]
            val mutableList = list.toMutableList()
            // The revision continues from the in-memory draft, not from the replacement, so it
            // still rises after edits made during staging.
            val transformed = replacement.copy(
                caption = previous.caption,
                replySnapshot = previous.replySnapshot,
                storageRevision = previous.storageRevision + 1L,
                dispatchUploadId = previous.dispatchUploadId
            )
            mutableList[index] = transformed
            _drafts.value = current + (ownerKey to mutableList.toList())
            transformed
        }

    /** Deletes [path] only when it lies in a composer edits directory. */
    internal fun deleteOwnedDraftFile(path: String) {
        // canonicalFile resolves ".." and symbolic links, so the parent name is checked on the
        // real path; any error is ignored.
        runCatching {
            val file = File(path).canonicalFile
            val parent = file.parentFile ?: return@runCatching
            // Both branches delete whenever the direct parent directory is named
            // alnemex-composer-edits, whatever contains it.
            if (parent.name == "alnemex-composer-edits" &&
                parent.parentFile?.name == "cache"
            ) {
                file.delete()
            } else if (parent.name == "alnemex-composer-edits") {
                file.delete()
            }
        }
    }
}

/**
 * Sorts a draft into one kind; the order sets precedence: image, then video, PDF, audio, and
 * anything else is File.
 */
internal fun draftKind(hint: ChatAttachmentPreparationHint): ChatComposerAttachmentDraftKind {
    // The type is normalized so the prefix checks also match " Audio/MPEG ".
    val mimeType = hint.mimeType.trim().lowercase(Locale.US)
    return when {
        mimeType.startsWith("image/") -> ChatComposerAttachmentDraftKind.Image
        isChatVideoAttachment(mimeType, hint.fileName) -> ChatComposerAttachmentDraftKind.Video
        isPdfAttachment(mimeType, hint.fileName) -> ChatComposerAttachmentDraftKind.Pdf
        mimeType.startsWith("audio/") -> ChatComposerAttachmentDraftKind.Audio
        else -> ChatComposerAttachmentDraftKind.File
    }
}

/** The name's own extension, else the MIME type's usual one, else "bin". */
internal fun draftFileExtension(fileName: String, mimeType: String): String =
    fileName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 12 }
        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.trim().lowercase(Locale.US))
        ?: "bin"

/** The picked document's display name and type as its provider reports them, else the hint's. */
internal fun draftSourceMetadata(
    context: Context,
    uri: Uri,
    hint: ChatAttachmentPreparationHint,
): DraftSourceMetadata {
    // Queries go through the content resolver, so the uri must be readable by this app.
    val resolver = context.contentResolver
    // A failed query or an empty cursor gives no name, and the hint is used instead.
    val queriedName = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
    // Fallback chain for the name: provider name, then hint name, then the last path segment, then
    // "attachment"; the type is the provider's, else the hint's.
    return DraftSourceMetadata(
        displayName = queriedName ?: hint.fileName.ifBlank { uri.lastPathSegment?.substringAfterLast('/') ?: "attachment" },
        mimeType = runCatching { resolver.getType(uri) }.getOrNull()?.takeIf { it.isNotBlank() } ?: hint.mimeType,
    )
}

/** A draft may leave the tray unless its voice note is being recorded or finished. */
internal fun chatComposerAttachmentDraftCanBeRemoved(voicePhase: ChatComposerAttachmentVoicePhase): Boolean =
    voicePhase != ChatComposerAttachmentVoicePhase.Recording && voicePhase != ChatComposerAttachmentVoicePhase.Finalizing

/** The first draft without a caption, which takes the composer's text; null when all have one. */
internal fun firstEmptyComposerAttachmentCaptionIndex(captions: List<String>): Int? =
    captions.indexOfFirst { it.isBlank() }.takeIf { it >= 0 }

/** How long accepted drafts stay as retiring: their 140 ms exit, scaled like other animations. */
internal fun chatComposerDraftRetirementDelayMillis(frameScale: Float): Long =
    (140f * frameScale.coerceAtLeast(0f)).toLong()
