/*
 * Failure kinds for the image provider client. Each kind maps to its own wire string starting with
 * provider_client_, and the client exception uses that string as its message.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsImageProviderClientFailure(val wireValue: String) {
    InvalidEndpoint("provider_client_invalid_endpoint"),
    InvalidRequest("provider_client_invalid_request"),
    InvalidResponse("provider_client_invalid_response"),
    InvalidContentType("provider_client_invalid_content_type"),
    ResponseTooLarge("provider_client_response_too_large"),
    RedirectRejected("provider_client_redirect_rejected"),
    UnexpectedStatus("provider_client_unexpected_status"),
    BoundaryCollision("provider_client_boundary_collision"),
    AmbientState("provider_client_ambient_state"),
    TransportFailure("provider_client_transport_failure")
}
