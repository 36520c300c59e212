// Stand-in for react-native-webrtc's ReactPackage: registers the WebRTCModule stand-in.
package com.oney.WebRTCModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WebRTCModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WebRTCModule(reactContext))

  /**
   * Returns no view managers, unlike react-native-webrtc's package, which registers its RTCView
   * manager.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
