/*
 * Immutable value grouping address, network and origin strings; data-class equality compares all
 * three fields.
 */
package com.alnemex.android.auth

data class AuthIdentity(
  val address: String,
  val network: String,
  val origin: String
)
