package com.alnemex.android.profile

class ProfileAvatarV2Coordinator(
    internal val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    internal val profileStore: AlneMexProfileStore,
) {

    // Takes an incoming avatar hint, checks it against the stored state and the feature
    // configuration, and then either stops early, stages a request, or sends it.
    // Returns a reason code describing the outcome.
    suspend fun handleHint(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        hint: ProfileAvatarHintV2,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        if (!pushOutboundAllowedNow()) {
            return "avatar_v2_push_disabled"
        }
        ownerBoundary.requireCurrent("avatar_v2_hint_request_entry")
        // The hint's addresses must match the wires it arrived on exactly.
        if (hint.ownerAddress != senderWire ||
            hint.recipientAddress != recipientWire ||
            !featureConfiguration.canRequestFrom(true)
        ) {
            return "avatar_v2_hint_binding_rejected"
        }
        val current = profileStore.loadRemote(stablePeer)?.avatarStateV2
        if (current != null) {
            // Placeholder fields only make the hint comparable as a full tuple.
            val comparison = compareHintTuple(
                AvatarStateV2(
                    hint.ownerAddress,
                    hint.revisionCounter,
                    hint.revisionId,
                    hint.kind,
                    emoji = if (hint.kind == ProfileAvatarKindV2.Emoji) "?" else null,
                    knsDomain = if (hint.kind == ProfileAvatarKindV2.Kns) "hint.invalid" else null,
                    knsUrl = if (hint.kind == ProfileAvatarKindV2.Kns) "https://hint.invalid/" else null,
                    createdAtMillis = hint.createdAtMillis,
                ),
                current,
            )
            // A negative result means the hint is behind the stored state, so there is nothing to
            // fetch.
            if (comparison < 0) {
                return "avatar_v2_hint_noop"
            }
            // An equal tuple counts as satisfied unless it is an image with no stored asset; that
            // case falls through and requests the image again.
            if (comparison == 0 &&
                (current.kind != ProfileAvatarKindV2.Image ||
                    profileStore.remoteAvatarAssetForState(stablePeer, current) != null)
            ) {
                ownerBoundary.mutate("avatar_v2_complete_satisfied_hint") {
                    completeSatisfiedHint(binding, stablePeer, current)
                }
                return "avatar_v2_hint_noop"
            }
        }
        val conversation = conversationForPeer(stablePeer) ?: return "avatar_v2_hint_no_conversation"
        val staged = ownerBoundary.mutate("avatar_v2_stage_hint_request") {
            stageHintRequest(binding, stablePeer, hint)
        } ?: return "avatar_v2_retry_inventory_full"
        // If staging did not advance the desired revision, the hint is a duplicate and no request
        // goes out.
        if (!staged.first.desiredRevisionAdvanced) {
            return "avatar_v2_hint_noop"
        }
        val sent = sendRequest(binding, conversation, current, staged.second, ownerBoundary)
        return if (sent) "avatar_v2_request_sent" else "avatar_v2_request_suppressed"
    }
}
