/*
 * Publishes a single "distribution" constant to JavaScript, read from the string resource
 * talrilin_app_distribution by looking up its name at runtime.
 */
package ru.talrilin.messenger.system

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppDistributionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "AppDistributionModule"

  override fun getConstants(): Map<String, Any> {
    val distribution =
        context.resources
            .getIdentifier("talrilin_app_distribution", "string", context.packageName)
            .takeIf { it != 0 }
            ?.let { context.getString(it) }
            .orEmpty()

    return mapOf("distribution" to distribution)
  }
}
