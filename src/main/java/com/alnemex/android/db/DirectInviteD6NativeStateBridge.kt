package com.alnemex.android.db

/** State snapshot kind under which the native direct-invite state is kept across clears. */
object DirectInviteD6NativeStateBridge {
    const val ROOT_KIND = "contact_growth_direct_invite_native_root_v1"
}
