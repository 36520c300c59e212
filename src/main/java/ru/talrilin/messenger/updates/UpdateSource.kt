package ru.talrilin.messenger.updates

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

/**
 * Update sources, each with the wire name used in JS arrays and as its key under the catalog's
 * "channels".
 */
enum class UpdateSource(val wireName: String) {
  DIRECT("direct"),
  PLAY("play"),
  RUSTORE("rustore"),
  UPDATE_CENTER("update_center");

  companion object {
    fun fromWireName(name: String): UpdateSource? = entries.firstOrNull { it.wireName == name }
  }
}

internal fun List<UpdateSource>.toWritableArray(): WritableArray =
  Arguments.createArray().apply { forEach { pushString(it.wireName) } }
