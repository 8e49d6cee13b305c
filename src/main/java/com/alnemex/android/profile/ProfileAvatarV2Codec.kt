/*
 * Converts avatar control messages (hint, request and response) to and from canonical version-2
 * JSON, with size and time limits checked on both sides. encode checks the time window, writes the
 * common header and then the fields for each type, applies the cross-field shape rules, and
 * canonicalizes the result before checking the byte budget. Failures in encode surface as
 * IllegalArgumentException from require and requireNotNull. parse works in the reverse order: byte
 * cap, JSON parse, version and time window (including expiry against nowMillis), typed
 * construction, then validateParsedControl. Any failure in parse yields null rather than an
 * exception. Both paths enforce the same rules for each response status.
 */
package com.alnemex.android.profile

import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import org.json.JSONObject

internal object ProfileAvatarV2Codec {
    /**
     * parse rejects any other value in "version", and encode always writes this one.
     */
    const val controlVersion = 2
    /**
     * The limit counts UTF-8 bytes, not characters, so multibyte text uses it up faster; parse
     * checks the raw input and encode checks the canonical output.
     */
    const val maximumControlBytes = 8_192
    /**
     * 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms, which is seven days. With created 1,000, an
     * expiry of 604,801,000 passes validateControlTimes and one millisecond more fails.
     */
    const val defaultControlTtlMillis = 7L * 24L * 60L * 60L * 1_000L
    const val maximumRequestTtlMillis = 7L * 24L * 60L * 60L * 1_000L
    const val capability = "profile_avatar_pull_v2"
    /**
     * These strings are the "type" values that parse dispatches on; any other value makes parse
     * return null.
     */
    const val requestType = "profile_avatar_request_v2"
    const val responseType = "profile_avatar_response_v2"
    const val hintType = "profile_avatar_hint_v2"
    /**
     * This equals 2^53 − 1, so every accepted counter fits exactly in a double-precision number.
     */
    const val maximumSafeCounter = 9_007_199_254_740_991L

    /**
     * Throws instead of returning null; every id, hash and address is normalized before it is
     * written, so the output matches what parse would rebuild.
     */
    fun encode(control: ProfileAvatarControlV2): String {
        // Passing Long.MIN_VALUE checks only ordering and the seven-day span, so a control that
        // has already expired can still be encoded.
        validateControlTimes(
            created = control.createdAtMillis,
            expires = control.expiresAtMillis,
            nowMillis = Long.MIN_VALUE
        )
        // These header fields are common to every control type; the fields for each type are added
        // to the same object below.
        val root = JSONObject()
            .put("type", control.type)
            .put("version", controlVersion)
            .put("created_at_millis", control.createdAtMillis)
            .put("expires_at_millis", control.expiresAtMillis)
        when (control) {
            is ProfileAvatarHintV2 -> root
                .put("owner_address", control.ownerAddress.normalizedAddress())
                .put("recipient_address", control.recipientAddress.normalizedAddress())
                .put("revision_counter", control.revisionCounter.requireSafeCounter())
                .put(
                    "revision_id",
                    requireNotNull(control.revisionId.normalizedOpaque128BitId())
                )
                .put("kind", control.kind.wireValue)
            is ProfileAvatarRequestV2 -> {
                // requireNotNull turns an id that validatedOpaqueId rejects into an
                // IllegalArgumentException.
                root
                    .put(
                        "request_id",
                        requireNotNull(control.requestId.validatedOpaqueId())
                    )
                    .put("owner_address", control.ownerAddress.normalizedAddress())
                    .put("requester_address", control.requesterAddress.normalizedAddress())
                // Counter and id must be both present or both absent; for example, counter 5 with
                // a null id throws here.
                require((control.knownRevisionCounter == null) ==
                    (control.knownRevisionId == null)) {
                    "Known avatar revision must be a complete counter/ID pair."
                }
                // Because the pair rule above already holds, a non-null counter is enough to prove
                // a complete known revision before a hash is allowed.
                require(control.knownContentSha256Hex == null || control.knownRevisionCounter != null) {
                    "Known avatar hash requires a complete known revision."
                }
                // Null optional fields are left out instead of written as JSON null, so parse's
                // optional readers see them as absent.
                control.knownRevisionCounter?.let { root.put("known_revision_counter", it.requireSafeCounter()) }
                control.knownRevisionId?.let {
                    root.put("known_revision_id", requireNotNull(it.normalizedOpaque128BitId()))
                }
                control.knownContentSha256Hex?.let {
                    root.put("known_content_sha256", requireNotNull(it.normalizedHashOrNull()))
                }
            }
            is ProfileAvatarResponseV2 -> {
                root
                    .put(
                        "request_id",
                        requireNotNull(control.requestId.validatedOpaqueId())
                    )
                    .put("owner_address", control.ownerAddress.normalizedAddress())
                    .put("recipient_address", control.recipientAddress.normalizedAddress())
                    .put("status", control.status.wireValue)
                // Revision fields are optional here; which of them must appear depends on status
                // and is enforced in validateControlShape.
                control.revisionCounter?.let { root.put("revision_counter", it.requireSafeCounter()) }
                control.revisionId?.let {
                    root.put("revision_id", requireNotNull(it.normalizedOpaque128BitId()))
                }
                control.state?.let { root.put("state", it.toJson()) }
                // The stored JSON text is parsed back into an object so it nests as JSON rather
                // than as an escaped string inside the canonical output.
                control.mediaReferenceJson?.normalizedOptional()?.let {
                    root.put("media_reference", JSONObject(it))
                }
                control.retryAfterMillis?.let {
                    // The retry time may not come before creation; its upper bound against expiry
                    // is checked in validateControlShape.
                    require(it >= control.createdAtMillis)
                    root.put("retry_after_millis", it)
                }
            }
        }
        // Runs after the JSON is built because it reads owner_address back from root.
        validateControlShape(control, root)
        // Canonical encoding comes before the size check, so the measured bytes are exactly the
        // bytes returned.
        val text = AlneMexGroupsV2CanonicalJson.encode(root)
        require(text.toByteArray(Charsets.UTF_8).size <= maximumControlBytes) {
            "Avatar control exceeds the Fast plaintext budget."
        }
        return text
    }

    /**
     * Returns null for oversized, malformed, wrong-version, expired or inconsistent input.
     * verifyStateSignature is passed through to AvatarStateV2.fromJson.
     */
    fun parse(
        raw: String,
        nowMillis: Long = System.currentTimeMillis(),
        verifyStateSignature: Boolean = true
    ): ProfileAvatarControlV2? {
        // The size check runs before JSON parsing, so oversized input never reaches the parser.
        if (raw.toByteArray(Charsets.UTF_8).size > maximumControlBytes) return null
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val version = runCatching { root.strictInt("version") }.getOrNull() ?: return null
        if (version != controlVersion) return null
        val createdAt = runCatching { root.strictLong("created_at_millis") }.getOrNull() ?: return null
        val expiresAt = runCatching { root.strictLong("expires_at_millis") }.getOrNull() ?: return null
        // Here nowMillis is a real time, so expiry is enforced; with expires 1,000 and now 1,001
        // the result is null.
        if (runCatching { validateControlTimes(createdAt, expiresAt, nowMillis) }.isFailure) return null
        return runCatching {
            // An unrecognized type makes the when yield null, and the trailing validation is then
            // skipped.
            when (root.strictString("type")) {
                hintType -> ProfileAvatarHintV2(
                    ownerAddress = root.getString("owner_address").normalizedAddress(),
                    recipientAddress = root.getString("recipient_address").normalizedAddress(),
                    revisionCounter = root.strictLong("revision_counter").requireSafeCounter(),
                    revisionId = root.getString("revision_id").normalizedOpaque128BitId()
                        ?: throw IllegalArgumentException(),
                    kind = ProfileAvatarKindV2.fromWireValue(root.getString("kind"))
                        ?: throw IllegalArgumentException(),
                    createdAtMillis = createdAt,
                    expiresAtMillis = expiresAt
                )
                requestType -> ProfileAvatarRequestV2(
                    requestId = root.getString("request_id").validatedOpaqueId()
                        ?: throw IllegalArgumentException(),
                    ownerAddress = root.getString("owner_address").normalizedAddress(),
                    requesterAddress = root.getString("requester_address").normalizedAddress(),
                    knownRevisionCounter = root.optionalStrictLong("known_revision_counter")?.requireSafeCounter(),
                    knownRevisionId = root.optionalStrictString("known_revision_id")?.let {
                        it.normalizedOpaque128BitId() ?: throw IllegalArgumentException()
                    },
                    knownContentSha256Hex = root.optionalStrictString("known_content_sha256")
                        ?.let { it.normalizedHashOrNull() ?: throw IllegalArgumentException() },
                    createdAtMillis = createdAt,
                    expiresAtMillis = expiresAt
                ).also {
                    // This repeats encode's pair and hash rules on the constructed request, so a
                    // half-known revision is rejected.
                    require((it.knownRevisionCounter == null) == (it.knownRevisionId == null))
                    require(it.knownContentSha256Hex == null || it.knownRevisionCounter != null)
                }
                responseType -> ProfileAvatarResponseV2(
                    requestId = root.getString("request_id").validatedOpaqueId()
                        ?: throw IllegalArgumentException(),
                    ownerAddress = root.getString("owner_address").normalizedAddress(),
                    recipientAddress = root.getString("recipient_address").normalizedAddress(),
                    status = ProfileAvatarResponseStatusV2.fromWireValue(root.getString("status"))
                        ?: throw IllegalArgumentException(),
                    revisionCounter = root.optionalStrictLong("revision_counter")?.requireSafeCounter(),
                    revisionId = root.optionalStrictString("revision_id")?.let {
                        it.normalizedOpaque128BitId() ?: throw IllegalArgumentException()
                    },
                    state = AvatarStateV2.fromJson(
                        root.strictOptionalObject("state"),
                        verifyStateSignature,
                        root.getString("owner_address")
                    ),
                    mediaReferenceJson = root.strictOptionalObject("media_reference")
                        ?.let(AlneMexGroupsV2CanonicalJson::encode),
                    retryAfterMillis = root.optionalStrictLong("retry_after_millis"),
                    createdAtMillis = createdAt,
                    expiresAtMillis = expiresAt
                )
                else -> null
            }?.also { validateParsedControl(it) }
        }.getOrNull()
    }

    fun newOpaque128BitId(): String = randomOpaque128BitId()

    // Long.MIN_VALUE as nowMillis skips the expiry check.
    private fun validateControlTimes(created: Long, expires: Long, nowMillis: Long) {
        // Creation must be positive and strictly earlier than expiry; equal timestamps fail.
        require(created > 0 && expires > created)
        require(expires - created <= defaultControlTtlMillis)
        if (nowMillis != Long.MIN_VALUE) {
            require(nowMillis <= expires)
        }
    }

    /**
     * Applies the encode-side cross-field rules after the JSON has been built; each address must
     * be non-empty after normalization.
     */
    private fun validateControlShape(control: ProfileAvatarControlV2, root: JSONObject) {
        require(root.getString("owner_address").normalizedAddress().isNotEmpty())
        when (control) {
            is ProfileAvatarHintV2 -> require(control.recipientAddress.normalizedAddress().isNotEmpty())
            is ProfileAvatarRequestV2 -> require(
                control.requesterAddress.normalizedAddress().isNotEmpty() &&
                    (control.knownContentSha256Hex == null || control.knownRevisionCounter != null)
            )
            is ProfileAvatarResponseV2 -> {
                require(control.recipientAddress.normalizedAddress().isNotEmpty())
                val retryAfterMillis = control.retryAfterMillis
                // Each status carries one kind of payload. State carries only state, NotModified
                // carries only the revision pair, and TemporarilyUnavailable carries only a retry
                // time no later than expiry.
                when (control.status) {
                    ProfileAvatarResponseStatusV2.State ->
                        require(
                            control.state != null &&
                                control.revisionCounter == null &&
                                control.revisionId == null &&
                                retryAfterMillis == null
                        )
                    ProfileAvatarResponseStatusV2.NotModified ->
                        require(
                            control.state == null &&
                                control.mediaReferenceJson == null &&
                                retryAfterMillis == null &&
                                control.revisionCounter != null &&
                                control.revisionId != null
                        )
                    ProfileAvatarResponseStatusV2.TemporarilyUnavailable ->
                        require(
                            retryAfterMillis != null &&
                                retryAfterMillis <= control.expiresAtMillis &&
                                control.state == null &&
                                control.mediaReferenceJson == null &&
                                control.revisionCounter == null &&
                                control.revisionId == null
                        )
                }
                // A media reference is present exactly when the state kind is Image. For
                // NotModified, state is null, so null?.kind == Image is false and the media
                // reference must also be null.
                require((control.state?.kind == ProfileAvatarKindV2.Image) ==
                    (control.mediaReferenceJson != null))
            }
        }
    }

    /**
     * This is the parse-side counterpart of validateControlShape. Addresses were already
     * normalized during construction, so here they are only checked for emptiness.
     */
    private fun validateParsedControl(control: ProfileAvatarControlV2) {
        when (control) {
            is ProfileAvatarHintV2 -> require(
                control.ownerAddress.isNotEmpty() && control.recipientAddress.isNotEmpty()
            )
            is ProfileAvatarRequestV2 -> require(
                control.ownerAddress.isNotEmpty() && control.requesterAddress.isNotEmpty()
            )
            is ProfileAvatarResponseV2 -> {
                require(
                    control.ownerAddress.isNotEmpty() &&
                        control.recipientAddress.isNotEmpty()
                )
                val retryAfterMillis = control.retryAfterMillis
                when (control.status) {
                    ProfileAvatarResponseStatusV2.State -> require(
                        control.state != null &&
                            control.revisionCounter == null &&
                            control.revisionId == null &&
                            retryAfterMillis == null
                    )
                    ProfileAvatarResponseStatusV2.NotModified -> require(
                        control.state == null &&
                            control.mediaReferenceJson == null &&
                            retryAfterMillis == null &&
                            control.revisionCounter != null &&
                            control.revisionId != null
                    )
                    // The lower bound on the retry time is checked here, whereas encode checks it
                    // earlier when writing retry_after_millis.
                    ProfileAvatarResponseStatusV2.TemporarilyUnavailable -> require(
                        retryAfterMillis != null &&
                            retryAfterMillis >= control.createdAtMillis &&
                            retryAfterMillis <= control.expiresAtMillis &&
                            control.state == null &&
                            control.mediaReferenceJson == null &&
                            control.revisionCounter == null &&
                            control.revisionId == null
                    )
                }
                require((control.state?.kind == ProfileAvatarKindV2.Image) ==
                    (control.mediaReferenceJson != null))
            }
        }
    }

    /**
     * Accepts 0 through 2^53 − 1 inclusive and returns the receiver unchanged; a negative value
     * throws IllegalArgumentException.
     */
    private fun Long.requireSafeCounter(): Long =
        also { require(it in 0L..maximumSafeCounter) }
}
