/*
 * Lists each reason a media download can fail. Each reason is paired with a fixed wire string,
 * which WalletKnsMediaDownloadException uses as its message and in toString.
 */
package com.alnemex.android.wallet.kns

/**
 * Of these, the HTTPS transport raises InvalidRequest, AmbientState, RedirectRejected,
 * ResponseTooLarge and TransportFailure.
 */
public enum class WalletKnsMediaDownloadFailure(public val wireValue: String) {
    FeatureDisabled("media_download_feature_disabled"),
    InvalidTicket("media_download_invalid_ticket"),
    UnsafeUrl("media_download_unsafe_url"),
    InvalidRequest("media_download_invalid_request"),
    RedirectRejected("media_download_redirect_rejected"),
    InvalidResponse("media_download_invalid_response"),
    UnexpectedStatus("media_download_unexpected_status"),
    InvalidContentType("media_download_invalid_content_type"),
    InvalidContentEncoding("media_download_invalid_content_encoding"),
    InvalidContentLength("media_download_invalid_content_length"),
    ResponseTooLarge("media_download_response_too_large"),
    ContentMismatch("media_download_content_mismatch"),
    InvalidImage("media_download_invalid_image"),
    AmbientState("media_download_ambient_state"),
    TransportFailure("media_download_transport_failure"),
}
