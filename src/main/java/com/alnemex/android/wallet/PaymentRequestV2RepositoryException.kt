/*
 * Carries a repository error reason, using its enum name as the message.
 */
package com.alnemex.android.wallet

class PaymentRequestV2RepositoryException(val reason: PaymentRequestV2RepositoryError) : IllegalStateException(reason.name)
