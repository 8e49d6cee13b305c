/*
 * Holds one contact's chat settings and message-routing history as an immutable value, where every
 * field has a default and timestamps of 0L mean nothing has been recorded. Derived properties read
 * the compatibility override together with that history to decide whether the Kasia-compatible
 * route applies or has been used before. Changes are made by producing copies, as sanitized does.
 */
package com.alnemex.android.chat

/**
 * Being a data class, it gets equality and copy over all fields, so callers update one setting by
 * copying and keep everything else unchanged.
 */
data class ContactChatPreferences(
    val notificationModeOverride: ContactNotificationModeOverride = ContactNotificationModeOverride.Default,
    val vibrationOverride: ContactVibrationOverride = ContactVibrationOverride.Default,
    val compatibilityOverride: ContactCompatibilityOverride = ContactCompatibilityOverride.Auto,
    val wallpaperSkinOverride: ChatWallpaperSkin? = null,
    val customWallpaperImage: ContactChatWallpaperImagePreferences? = null,
    val avatarWallpaper: ContactProfileAvatarWallpaperPreferences = ContactProfileAvatarWallpaperPreferences(),
    val customBubbleColors: ContactChatBubbleColorPreferences? = null,
    val deterministicMyAlias: String? = null,
    val deterministicTheirAlias: String? = null,
    val deterministicAliasLearnedAtMillis: Long = 0L,
    val legacyIncomingAliases: List<String> = emptyList(),
    val legacyOutgoingAliases: List<String> = emptyList(),
    val observedIncomingAliases: List<String> = emptyList(),
    val lastIncomingAlias: String? = null,
    val lastIncomingPayloadClass: String? = null,
    val lastCompatibleIncomingAtMillis: Long = 0L,
    val lastKasiaAlias: String? = null,
    val lastKasiaSignalAtMillis: Long = 0L,
    val lastModernAlneMexAlias: String? = null,
    val lastModernAlneMexSignalAtMillis: Long = 0L,
    val preferredCompatibleOutgoingAlias: String? = null,
    val preferredModernOutgoingAlias: String? = null,
    val lastPlaintextRouteUsed: String? = null,
    val lastPaymentRouteUsed: String? = null,
    val lastHandshakeRouteUsed: String? = null,
    val lastModernProbeSentAtMillis: Long = 0L,
    val lastModernProbeAckAtMillis: Long = 0L,
    val lastModernProbeAckContactCreatedAtMillis: Long = 0L,
    val lastModernProbeAckLocalWalletOwnerTag: String? = null,
    val lastModernProbeAckedTxId: String? = null,
    val lastCapabilityAckSentAtMillis: Long = 0L,
    val lastAlneMexInviteSentAtMillis: Long = 0L,
    val lastManualOverrideChangedAtMillis: Long = 0L,
    val lastCompatibilityRoute: String? = null,
    val lastCompatibilityReason: String? = null,
    val translation: ContactTranslationPreferences = ContactTranslationPreferences()
) {
    // Only an explicit Kasia override makes this true, so Auto gives false here even when
    // prefersKasiaCompatibleRoute is true.
    val isKasiaForced: Boolean
        get() = compatibilityOverride == ContactCompatibilityOverride.Kasia

    // Only an explicit AlneMex override makes this true, so it is false under Auto whatever modern
    // signals have been recorded.
    val isAlneMexForced: Boolean
        get() = compatibilityOverride == ContactCompatibilityOverride.AlneMex

    // A forced override decides the result without looking at any timestamps, and only Auto
    // consults the recorded history.
    val prefersKasiaCompatibleRoute: Boolean
        get() = when (compatibilityOverride) {
            ContactCompatibilityOverride.Kasia -> true
            ContactCompatibilityOverride.AlneMex -> false
            ContactCompatibilityOverride.Auto -> {
                // In Auto mode, the Kasia-compatible route stays preferred until a modern AlneMex
                // signal or a probe ack has been recorded. Both default to 0L, meaning never. For
                // example, signal 0 and ack 5000 gives max 5000, so this is false.
                maxOf(lastModernAlneMexSignalAtMillis, lastModernProbeAckAtMillis) <= 0L
            }
        }

    // Any one of five sources is enough: a positive Kasia signal time, or a Kasia base alias in
    // lastKasiaAlias, in the preferred compatible alias or in either legacy list. Empty lists add
    // nothing, and observedIncomingAliases and lastIncomingAlias are not checked.
    val hasKasiaCompatibilityHistory: Boolean
        get() = lastKasiaSignalAtMillis > 0L ||
            lastKasiaAlias.isKasiaBaseAlias() ||
            preferredCompatibleOutgoingAlias.isKasiaBaseAlias() ||
            legacyIncomingAliases.any { it.isKasiaBaseAlias() } ||
            legacyOutgoingAliases.any { it.isKasiaBaseAlias() }

    /** Each nested setting clamped to its range; a custom image that sanitizes to null is dropped. */
    fun sanitized(): ContactChatPreferences = copy(
        customWallpaperImage = customWallpaperImage?.sanitized(),
        avatarWallpaper = avatarWallpaper.sanitized(),
        customBubbleColors = customBubbleColors?.sanitized(),
    )
}
