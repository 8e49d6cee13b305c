/*
 * Says whether a create service failure leads to recovery or definitive rejection.
 */
package com.alnemex.android.growth

enum class DirectInviteCreateServiceFailureDisposition {
    Recovery,
    DefinitiveRejected,
}
