/*
 * Keeps the latest composer draft text for each trimmed owner key, with a generation counter,
 * under one lock that every method takes. A caller captures a snapshot before sending. Any later
 * edit, invalidation or restore raises the generation, so consumeIfMatches clears the draft only
 * when both generation and text still equal what was captured. After an early send failure,
 * restoreAfterPreLocalFailure merges the submitted text back into the draft. A second map holds
 * one failed-send snapshot per owner until it is taken.
 */
package com.alnemex.android.ui.wallet

/**
 * Tracks the main composer draft per owner key. Every change bumps the generation,
 * so a send can only consume the exact draft revision it captured.
 */
object ChatComposerMainDraftRevisionRegistry {
    private val lock = Any()
    /**
     * The methods here replace entries in this map but never remove them.
     */
    private val states = LinkedHashMap<String, ChatComposerMainDraftSnapshot>()
    private val deferredFailedSendDrafts = LinkedHashMap<String, ChatComposerMainDraftSnapshot>()

    /**
     * A blank key is ignored. Unchanged text keeps the generation, so setting the same value again
     * does not break a snapshot that was already captured.
     */
    fun update(ownerKey: String, text: String) {
        val safeOwnerKey = ownerKey.trim()
        if (safeOwnerKey.isEmpty()) return
        val safeText = alnemexClampChatTextDraft(text)
        synchronized(lock) {
            val current = states[safeOwnerKey]
            if (current?.text != safeText) {
                states[safeOwnerKey] = ChatComposerMainDraftSnapshot(
                    ownerKey = safeOwnerKey,
                    generation = (current?.generation ?: 0L) + 1L,
                    text = safeText
                )
            }
        }
    }

    /**
     * Unlike update, a blank key makes require throw IllegalArgumentException. If the stored text
     * matches, the same entry is returned; otherwise a new one is stored, so generation 3 with
     * different text becomes 4.
     */
    fun snapshot(ownerKey: String, text: String): ChatComposerMainDraftSnapshot {
        val safeOwnerKey = ownerKey.trim()
        require(safeOwnerKey.isNotEmpty())
        val safeText = alnemexClampChatTextDraft(text)
        return synchronized(lock) {
            val current = states[safeOwnerKey]
            if (current != null && current.text == safeText) {
                current
            } else {
                ChatComposerMainDraftSnapshot(
                    ownerKey = safeOwnerKey,
                    generation = (current?.generation ?: 0L) + 1L,
                    text = safeText
                ).also { states[safeOwnerKey] = it }
            }
        }
    }

    fun invalidate(ownerKey: String) {
        val safeOwnerKey = ownerKey.trim()
        if (safeOwnerKey.isEmpty()) return
        synchronized(lock) {
            val current = states[safeOwnerKey] ?: return
            // Raising the generation with the text unchanged makes every earlier snapshot for this
            // owner fail to match.
            states[safeOwnerKey] = current.copy(generation = current.generation + 1L)
        }
    }

    fun consumeIfMatches(consumed: ChatComposerConsumedMainDraft): Boolean {
        return synchronized(lock) {
            // The key is looked up as given, without trimming.
            val current = states[consumed.ownerKey] ?: return@synchronized false
            if (current.generation != consumed.generation || current.text != consumed.text) {
                return@synchronized false
            }
            // Clearing the text and raising the generation means the same consumed draft can never
            // match twice.
            states[consumed.ownerKey] = current.copy(
                generation = current.generation + 1L,
                text = ""
            )
            true
        }
    }

    fun restoreAfterPreLocalFailure(
        expected: ChatComposerMainDraftSnapshot,
        submittedText: String
    ): ChatComposerMainDraftSnapshot {
        return synchronized(lock) {
            // With no stored entry, the expected snapshot is the base, so its generation plus one
            // is stored.
            val current = states[expected.ownerKey] ?: expected
            val safeSubmittedText = alnemexClampChatTextDraft(submittedText)
            // Put the failed text back, ahead of anything typed since the send started.
            val restoredText = when {
                // A blank current draft takes the submitted text alone, and equal text is kept
                // once. Otherwise submitted "hi" and current "yo" become "hi", a blank line, then
                // "yo", clamped again.
                current.text.isBlank() -> safeSubmittedText
                current.text == safeSubmittedText -> current.text
                else -> alnemexClampChatTextDraft("$safeSubmittedText\n\n${current.text}")
            }
            current.copy(
                generation = current.generation + 1L,
                text = restoredText
            ).also { states[expected.ownerKey] = it }
        }
    }

    /**
     * Keeps one deferred snapshot per owner, and a newer one replaces the older. These snapshots
     * are separate from the generations in states.
     */
    fun deferFailedSendDraft(snapshot: ChatComposerMainDraftSnapshot) {
        synchronized(lock) {
            deferredFailedSendDrafts[snapshot.ownerKey] = snapshot
        }
    }

    /**
     * Removing while returning hands each deferred snapshot out only once; the result is null when
     * none is waiting.
     */
    fun consumeDeferredFailedSendDraft(ownerKey: String): ChatComposerMainDraftSnapshot? {
        return synchronized(lock) {
            deferredFailedSendDrafts.remove(ownerKey.trim())
        }
    }
}
