package com.alnemex.android.fast

/**
 * Classifies the outcome of a contact invite bootstrap.
 *
 * Only a usable result for the same prepared FAST id counts as accepted; an
 * error, a missing result or a different id leaves the delivery unknown.
 */
internal object FastContactInviteDeliveryPolicy {
    fun classify(
        result: FastContactInviteBootstrapUseCase.ContactInviteBootstrapResult?,
        error: Throwable?,
        preparedFastMessageId: String
    ): FastContactInviteDeliveryDisposition =
        when {
            error != null || result == null -> FastContactInviteDeliveryDisposition.DeliveryUnknown
            // Only the prepared id is trimmed; the result id is compared as is, ignoring case, so
            // a result for another id never counts.
            !result.fastMessageId.equals(preparedFastMessageId.trim(), ignoreCase = true) ->
                FastContactInviteDeliveryDisposition.DeliveryUnknown
            // A matching but unusable result is a definitive rejection.
            result.isUsable -> FastContactInviteDeliveryDisposition.Accepted
            else -> FastContactInviteDeliveryDisposition.DefinitiveRejection
        }
}
