/*
 * Holds the alias and push indicators for a chat route's debug display, plus a flag that says
 * whether the display is shown at all.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatRouteDebugState(
    val visible: Boolean,
    val alias: ChatRouteDebugIndicatorState,
    val push: ChatRouteDebugIndicatorState,
) {
    companion object {
        /**
         * This is a getter, so each access builds a new instance and calls alnemexText again
         * instead of reusing one cached value.
         */
        val hidden: ChatRouteDebugState
            get() = ChatRouteDebugState(
                visible = false,
                alias = ChatRouteDebugIndicatorState(hasProblem = false, problemSideLabel = null, contentDescription = alnemexText("Alias-Diagnose ausgeblendet")),
                push = ChatRouteDebugIndicatorState(hasProblem = false, problemSideLabel = null, contentDescription = alnemexText("Push-Diagnose ausgeblendet")),
            )
    }
}
