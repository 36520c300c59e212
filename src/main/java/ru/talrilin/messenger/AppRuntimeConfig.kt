/*
 * Holds compile-time constants: debug mode off and release level "stable".
 */
package ru.talrilin.messenger

object AppRuntimeConfig {
  const val DEBUG: Boolean = false
  const val REACT_NATIVE_RELEASE_LEVEL: String = "stable"
}
