/*
 * Registers the keyboard overlap view with React Native as TalrilinKeyboardOverlapView and maps
 * its topKeyboardOverlapChange event to the onKeyboardOverlapChange prop. It also disposes the
 * view's observer when the view is dropped.
 */
package ru.talrilin.messenger.system

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

class KeyboardOverlapViewManager : ReactViewManager() {
  override fun getName(): String = "TalrilinKeyboardOverlapView"

  public override fun createViewInstance(context: ThemedReactContext): ReactViewGroup = KeyboardOverlapView(context)

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // The parent's map is copied, or started empty when it is null, before the entry is added.
    return (super.getExportedCustomDirectEventTypeConstants()
            ?: mutableMapOf<String, Any>()).toMutableMap()
        .apply {
          put(
              "topKeyboardOverlapChange",
              mapOf("registrationName" to "onKeyboardOverlapChange"),
          )
        }
  }

  /**
   * Returning null opts this view out of view recycling.
   */
  override fun prepareToRecycleView(context: ThemedReactContext, view: ReactViewGroup): ReactViewGroup? = null

  override fun onDropViewInstance(view: ReactViewGroup) {
    (view as KeyboardOverlapView).observer.dispose()
    super.onDropViewInstance(view)
  }
}
