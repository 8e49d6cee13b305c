/*
 * Presentation failure codes with fixed wire strings, used as exception messages. The coordinator
 * raises IdentityUnavailable when the owner cannot be read or is invalid at load start,
 * ContextChanged when gate, owner or clock shift mid-load, and InvalidJournal also for a
 * non-positive clock.
 */
package com.alnemex.android.wallet.kns

internal enum class WalletKnsMediaPresentationFailure(
    val wireValue: String
) {
    FeatureDisabled("media_presentation_feature_disabled"),
    InvalidHandle("media_presentation_invalid_handle"),
    IdentityUnavailable("media_presentation_identity_unavailable"),
    ContextChanged("media_presentation_context_changed"),
    InvalidJournal("media_presentation_invalid_journal"),
    ProviderRevalidationFailed("media_presentation_provider_revalidation_failed"),
    ProfileReadFailed("media_presentation_profile_read_failed"),
    UntrustedObservation("media_presentation_untrusted_observation"),
    ProfileMismatch("media_presentation_profile_mismatch"),
    MediaLoadFailed("media_presentation_media_load_failed"),
    InvalidMedia("media_presentation_invalid_media")
}
