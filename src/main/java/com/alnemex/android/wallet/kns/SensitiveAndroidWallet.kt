package com.alnemex.android.wallet.kns

/** Marks declarations that handle wallet-sensitive data on Android; it has no effect at run time. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class SensitiveAndroidWallet
