/*
 * Keeps at most one pending door-open request in private shared preferences. Each save overwrites
 * it, and consume reads and clears it, so a second consume returns null until the next save.
 */
package com.alnemex.android.door

import android.content.Context

object DoorPendingOpenStore {
    private const val prefsName = "alnemex_door_pending_open"
    private const val doorIdKey = "door_id"
    private const val autoPromptKey = "auto_prompt"

    fun save(context: Context, request: PendingDoorOpenRequest) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(doorIdKey, request.doorId)
            .putBoolean(autoPromptKey, request.autoPrompt)
            .apply()
    }

    fun consume(context: Context): PendingDoorOpenRequest? {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val doorId = prefs.getString(doorIdKey, null)?.trim().orEmpty()
        // A missing or whitespace-only door id means nothing is pending, and the stored values are
        // left as they are.
        if (doorId.isEmpty()) return null
        // Defaults to true if the flag was never stored.
        val autoPrompt = prefs.getBoolean(autoPromptKey, true)
        prefs.edit()
            .remove(doorIdKey)
            .remove(autoPromptKey)
            .apply()
        return PendingDoorOpenRequest(
            doorId = doorId,
            autoPrompt = autoPrompt
        )
    }
}
