/*
 * Holds one shared IO coroutine scope; its SupervisorJob keeps one failed child from cancelling
 * the rest.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AlneMexAppTransportScope {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
