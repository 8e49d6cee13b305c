package com.alnemex.android.db

/** Owner kind of a profile avatar binding. */
const val ProfilePresentationOwnerKind = "profile"
