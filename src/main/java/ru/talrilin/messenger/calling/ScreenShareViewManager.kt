/*
 * Exposes ScreenShareView to React Native as "TalrilinScreenShareView", mapping the streamURL and
 * acceptFrames props and the direct onFrameProgress event.
 */
package ru.talrilin.messenger.calling

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ScreenShareViewManager : SimpleViewManager<ScreenShareView>() {
  override fun getName() = "TalrilinScreenShareView"

  override fun createViewInstance(context: ThemedReactContext) = ScreenShareView(context)

  @ReactProp(name = "streamURL")
  fun setStreamURL(view: ScreenShareView, value: String?) {
    view.streamURL = value
  }

  @ReactProp(name = "acceptFrames")
  fun setAcceptFrames(view: ScreenShareView, value: Boolean) {
    view.acceptFrames = value
  }

  /**
   * Runs after a whole batch of props, so the rebind sees the final streamURL and acceptFrames
   * together.
   */
  override fun onAfterUpdateTransaction(view: ScreenShareView) {
    super.onAfterUpdateTransaction(view)
    view.reconcileBinding()
  }

  /**
   * Unbinds before disposing so no frame arrives while the view is torn down.
   */
  override fun onDropViewInstance(view: ScreenShareView) {
    view.dropBinding()
    view.dispose()
    super.onDropViewInstance(view)
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mapOf("onFrameProgress" to mapOf("registrationName" to "onFrameProgress"))
}
