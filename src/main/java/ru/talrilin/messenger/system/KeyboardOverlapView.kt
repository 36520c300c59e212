/*
 * A React view that owns a KeyboardOverlapObserver on itself. It converts each overlap change from
 * pixels to density-independent units and dispatches it as a KeyboardOverlapEvent addressed to its
 * own React tag.
 */
package ru.talrilin.messenger.system

import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ReactViewGroup

internal class KeyboardOverlapView(context: ThemedReactContext) : ReactViewGroup(context) {
  val observer =
      KeyboardOverlapObserver(this) { overlap ->
        UIManagerHelper.getEventDispatcherForReactTag(context, id)?.dispatchEvent(
            KeyboardOverlapEvent(
                UIManagerHelper.getSurfaceId(this),
                id,
                PixelUtil.toDIPFromPixel(overlap.toFloat()).toDouble(),
            ),
        )
      }
}
