/*
 * Asks the orchestrator to restore sender management and returns its snapshot as is, which may be
 * null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal fun restoreSenderManagementSnapshot(
    directInviteOrchestrator: DirectInviteProductOrchestrator,
): DirectInviteSenderManagementSnapshot? = directInviteOrchestrator.restoreSenderManagement()
