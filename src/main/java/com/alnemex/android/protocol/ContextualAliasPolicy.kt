/*
 * Derives push-notification alias strings from wallet addresses and existing aliases. Suffixes
 * mark visible versus silent delivery, and SHA-256 hashes tie an alias to one sender–receiver
 * route. Most functions first reduce the input to a base alias by trimming it and stripping one
 * known suffix. They then either append a suffix, or hash the base together with both wallets into
 * a "kbr1_" route alias. ModernRouteDescriptor bundles what one route yields so registration and
 * watching use the same set. The object keeps no mutable state, and each hashing call builds its
 * own MessageDigest.
 */
package com.alnemex.android.protocol

import java.security.MessageDigest

object ContextualAliasPolicy {
    /**
     * Four suffixes in all: two modern and two legacy. baseAlias strips any of the four, but the
     * push-alias builders only ever append the modern pair.
     */
    private const val pushSilentSuffix = "__kbs1"
    private const val legacyPushSilentSuffix = "__silent"
    private const val pushVisibleSuffix = "__kbp1"
    private const val legacyPushVisibleSuffix = "__push"
    /**
     * Exactly twelve lowercase hex characters; kasiaBaseAliasOrNull lowercases before matching, so
     * uppercase input still passes.
     */
    private val kasiaBaseAliasRegex = Regex("^[0-9a-f]{12}$")

    /**
     * Trims, then appends the suffix unless it is already there, so repeat calls return the same
     * string. A blank alias throws IllegalArgumentException from require. Only this exact suffix
     * is checked, so "x__kbs1" becomes "x__kbs1__kbp1".
     */
    fun visiblePushAlias(alias: String): String {
        val trimmed = alias.trim()
        require(trimmed.isNotEmpty()) { "Contextual alias is required." }
        return if (trimmed.endsWith(pushVisibleSuffix)) trimmed else "$trimmed$pushVisibleSuffix"
    }

    fun silentPushAlias(alias: String): String {
        val trimmed = alias.trim()
        require(trimmed.isNotEmpty()) { "Contextual alias is required." }
        return if (trimmed.endsWith(pushSilentSuffix)) trimmed else "$trimmed$pushSilentSuffix"
    }

    /**
     * Hashes a fixed label, a newline and the normalized wallet, then keeps 8 bytes as 16 hex
     * characters, giving a 21-character "kba1_" alias. A blank wallet yields null instead of
     * hashing an empty string.
     */
    fun modernReceiverBaseAlias(receiverWallet: String): String? {
        val wallet = receiverWallet.trim().lowercase()
        if (wallet.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("alnemex-modern-receiver-base-v1\n$wallet".toByteArray(Charsets.UTF_8))
        return "kba1_" + bytes.take(8).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Any suffix is stripped first, so "abc" and "abc__push" both give [abc, abc__kbs1, abc__kbp1,
     * abc__silent, abc__push]. A blank base returns an empty list.
     */
    fun watchAliases(alias: String): List<String> {
        val base = baseAlias(alias).takeIf { it.isNotEmpty() } ?: return emptyList()
        return listOf(
            base,
            base + pushSilentSuffix,
            base + pushVisibleSuffix,
            base + legacyPushSilentSuffix,
            base + legacyPushVisibleSuffix,
        ).distinct()
    }

    /**
     * Flattens the five-form lists of every input and drops repeats, keeping first-seen order.
     */
    fun watchAliases(aliases: Iterable<String>): List<String> =
        aliases.flatMap { watchAliases(it) }.distinct()

    fun routeScopedVisibleAlias(senderWallet: String, receiverWallet: String, alias: String): String? =
        routeScopedBaseAlias(senderWallet, receiverWallet, alias)?.let(::visiblePushAlias)

    fun routeScopedSilentAlias(senderWallet: String, receiverWallet: String, alias: String): String? =
        routeScopedBaseAlias(senderWallet, receiverWallet, alias)?.let(::silentPushAlias)

    /**
     * Returns null whenever the sender, the receiver or the stripped peer alias is blank after
     * trimming.
     */
    fun canonicalModernSendAlias(
        senderWallet: String,
        receiverWallet: String,
        peerReceiveAlias: String,
        visiblePush: Boolean,
    ): String? =
        modernRouteDescriptor(senderWallet, receiverWallet, peerReceiveAlias)?.let { descriptor ->
            if (visiblePush) descriptor.visibleAlias else descriptor.silentAlias
        }

    fun canonicalModernRouteAlias(
        senderWallet: String,
        receiverWallet: String,
        visiblePush: Boolean,
    ): String? {
        // The receiver's base alias comes from the receiver wallet alone, so a route alias can be
        // computed from the two wallets without first learning the peer's alias.
        val peerReceiveAlias = modernReceiverBaseAlias(receiverWallet) ?: return null
        return canonicalModernSendAlias(senderWallet, receiverWallet, peerReceiveAlias, visiblePush)
    }

    fun modernRouteDescriptor(
        senderWallet: String,
        receiverWallet: String,
        peerReceiveAlias: String,
    ): ModernRouteDescriptor? {
        val sender = senderWallet.trim().lowercase()
        val receiver = receiverWallet.trim().lowercase()
        // Lowercasing after suffix removal means "ABC__kbp1" and "abc" hash to the same route
        // alias.
        val peerReceiveBaseAlias = baseAlias(peerReceiveAlias).trim().lowercase()
        val routeBaseAlias = routeScopedBaseAlias(sender, receiver, peerReceiveBaseAlias) ?: return null
        return ModernRouteDescriptor(
            senderWallet = sender,
            receiverWallet = receiver,
            peerReceiveBaseAlias = peerReceiveBaseAlias,
            routeBaseAlias = routeBaseAlias,
            visibleAlias = visiblePushAlias(routeBaseAlias),
            silentAlias = silentPushAlias(routeBaseAlias),
            watchAliases = watchAliases(routeBaseAlias),
        )
    }

    /**
     * mapNotNull drops aliases that cannot form a route (blank wallets or base). Each remaining
     * alias is hashed, then expanded to its five watch forms.
     */
    fun routeScopedWatchAliases(senderWallet: String, receiverWallet: String, aliases: Iterable<String>): List<String> =
        aliases
            .mapNotNull { routeScopedBaseAlias(senderWallet, receiverWallet, it) }
            .flatMap { watchAliases(it) }
            .distinct()

    /**
     * Drops aliases that already look like route aliases, full or truncated, so a route alias is
     * not hashed again into a route alias of a route alias.
     */
    fun pushRegistrationWatchAliases(senderWallet: String, receiverWallet: String, aliases: Iterable<String>): List<String> =
        routeScopedWatchAliases(
            senderWallet,
            receiverWallet,
            aliases
                .map(String::trim)
                .filter(String::isNotEmpty)
                .filterNot { isRouteScopedAlias(it) || isLegacyTruncatedRouteAlias(it) },
        )

    fun modernRouteRegistrationAliases(
        senderWallet: String,
        receiverWallet: String,
        peerReceiveAlias: String,
    ): List<String> =
        modernRouteDescriptor(senderWallet, receiverWallet, peerReceiveAlias)?.deliveryAliases.orEmpty()

    fun canonicalModernRouteRegistrationAliases(
        senderWallet: String,
        receiverWallet: String,
    ): List<String> {
        val peerReceiveAlias = modernReceiverBaseAlias(receiverWallet) ?: return emptyList()
        return modernRouteRegistrationAliases(senderWallet, receiverWallet, peerReceiveAlias)
    }

    /**
     * Accepts only a full-length route alias and returns its two modern forms. For example,
     * "kbr1_<32 hex>__push" gives the "__kbp1" and "__kbs1" variants; other input gives an empty
     * list.
     */
    fun modernDeliveryAliasesFromObservedRouteAlias(alias: String): List<String> {
        val routeBaseAlias = baseAlias(alias).trim().lowercase()
        if (!isRouteScopedAlias(routeBaseAlias)) return emptyList()
        return listOf(
            visiblePushAlias(routeBaseAlias),
            silentPushAlias(routeBaseAlias),
        ).distinct()
    }

    fun isRouteScopedAlias(alias: String): Boolean {
        val base = baseAlias(alias).trim().lowercase()
        if (!base.startsWith("kbr1_")) return false
        val routeHash = base.removePrefix("kbr1_")
        // 32 hex characters match the 16 hash bytes written by routeScopedBaseAlias, so a valid
        // base is 37 characters long.
        return routeHash.length == 32 && routeHash.all { it in '0'..'9' || it in 'a'..'f' }
    }

    fun isLegacyTruncatedRouteAlias(alias: String): Boolean {
        val base = baseAlias(alias).trim().lowercase()
        if (!base.startsWith("kbr1_")) return false
        val routeHash = base.removePrefix("kbr1_")
        // The range stops at 31, so an alias can never satisfy both this check and
        // isRouteScopedAlias.
        return routeHash.length in 10..31 && routeHash.all { it in '0'..'9' || it in 'a'..'f' }
    }

    /**
     * Unlike kasiaBaseAliasOrNull, this applies no format check; baseAlias already trims.
     */
    fun baseAliasForCompatibility(alias: String): String = baseAlias(alias).lowercase()

    fun kasiaBaseAliasOrNull(alias: String?): String? {
        val trimmed = alias?.trim() ?: return null
        val base = baseAlias(trimmed).lowercase()
        return base.takeIf { kasiaBaseAliasRegex.matches(it) }
    }

    /**
     * Unlike the route hashes, no domain label is mixed in, and a blank wallet returns "" rather
     * than null. The result is "crin_", 16 hex characters and the visible suffix.
     */
    fun contactRequestInboxAlias(walletAddress: String): String {
        val wallet = walletAddress.trim().lowercase()
        if (wallet.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(wallet.toByteArray(Charsets.UTF_8))
        val hash = bytes.take(8).joinToString(separator = "") { byte -> "%02x".format(byte) }
        return visiblePushAlias("crin_$hash")
    }

    fun isContactRequestInboxAlias(alias: String): Boolean {
        val base = baseAlias(alias).trim().lowercase()
        if (!base.startsWith("crin_")) return false
        val hash = base.removePrefix("crin_")
        // 16 hex characters match the 8 bytes kept by contactRequestInboxAlias; any push suffix on
        // the input is accepted.
        return hash.length == 16 && hash.all { it in '0'..'9' || it in 'a'..'f' }
    }

    data class ModernRouteDescriptor(
        val senderWallet: String,
        val receiverWallet: String,
        val peerReceiveBaseAlias: String,
        val routeBaseAlias: String,
        val visibleAlias: String,
        val silentAlias: String,
        val watchAliases: List<String>,
    ) {
        /**
         * Visible first, then silent. watchAliases adds the bare base and the legacy forms on top
         * of these two.
         */
        val deliveryAliases: List<String> get() = listOf(visibleAlias, silentAlias)
    }

    // Strips the first matching push suffix (modern or legacy) from the trimmed alias.
    private fun baseAlias(alias: String): String {
        val trimmed = alias.trim()
        // No suffix here ends with another, so at most one matches. Only that one is removed:
        // "x__push__kbp1" becomes "x__push".
        val matchingSuffix = listOf(
            pushSilentSuffix,
            pushVisibleSuffix,
            legacyPushSilentSuffix,
            legacyPushVisibleSuffix,
        ).firstOrNull(trimmed::endsWith)
        return if (matchingSuffix != null) {
            trimmed.dropLast(matchingSuffix.length)
        } else {
            trimmed
        }
    }

    private fun routeScopedBaseAlias(
        senderWallet: String,
        receiverWallet: String,
        alias: String,
    ): String? {
        val sender = senderWallet.trim().lowercase()
        val receiver = receiverWallet.trim().lowercase()
        val base = baseAlias(alias).trim().lowercase()
        // Returns null when any input is blank, so no route alias is built from an empty wallet or
        // base.
        if (sender.isEmpty() || receiver.isEmpty() || base.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        // Fields are joined by newlines in a fixed order, so swapping sender and receiver yields a
        // different alias. Each direction of a conversation gets its own route.
        val input = "alnemex-route-alias-v1\n$sender\n$receiver\n$base"
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return "kbr1_" + bytes.take(16).joinToString("") { byte -> "%02x".format(byte) }
    }
}
