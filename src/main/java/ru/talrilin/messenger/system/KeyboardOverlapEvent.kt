/*
 * Carries a keyboard overlap height to JavaScript as the topKeyboardOverlapChange view event, with
 * the value held in a single "bottom" field.
 */
package ru.talrilin.messenger.system

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class KeyboardOverlapEvent(surfaceId: Int, viewId: Int, private val bottom: Double) :
    Event<KeyboardOverlapEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topKeyboardOverlapChange"

  override fun getEventData(): WritableMap = Arguments.createMap().apply { putDouble("bottom", bottom) }
}
