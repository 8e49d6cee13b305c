/*
 * Decides which contact request write actions need a KAS balance check. Accept and Reject skip it
 * when FastContactRequestDecisionPolicy marks the request transaction id as fast origin; every
 * other action requires the check. There is no else branch, so each new action has to be listed
 * here.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.fast.FastContactRequestDecisionPolicy

object ContactRequestKasBalanceRoutePolicy {
    fun requiresCheck(action: ContactRequestWriteAction, requestTxId: String?): Boolean {
        return when (action) {
            ContactRequestWriteAction.Accept,
            ContactRequestWriteAction.Reject -> !FastContactRequestDecisionPolicy.isFastOrigin(requestTxId)
            ContactRequestWriteAction.Retract,
            ContactRequestWriteAction.SendOrResend,
            ContactRequestWriteAction.Refresh,
            ContactRequestWriteAction.Handshake,
            ContactRequestWriteAction.PublishProfile -> true
        }
    }
}
