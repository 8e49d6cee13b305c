package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatRouteDebugState(
    val visible: Boolean,
    val alias: ChatRouteDebugIndicatorState,
    val push: ChatRouteDebugIndicatorState,
) {
    companion object {
        /**
         * A getter builds a new instance on every access, so callers never share one. Both
         * indicators stay inactive and carry no detail.
         */
        val hidden: ChatRouteDebugState
            get() = ChatRouteDebugState(
                visible = false,
                alias = ChatRouteDebugIndicatorState(active = false, detail = null, description = alnemexText("Alias-Diagnose ausgeblendet")),
                push = ChatRouteDebugIndicatorState(active = false, detail = null, description = alnemexText("Push-Diagnose ausgeblendet")),
            )
    }
}
