// Stand-in for react-native-webrtc's WebRTCModule (npm ships only its source, and its constructor
// builds a native PeerConnectionFactory). It keeps what this app reads: the module name (also in
// @ReactModule, by which React Native finds it by class) and the local streams by stream id, which
// TalrilinScreenShareBinding looks up.
package com.oney.WebRTCModule

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.MediaStream

@ReactModule(name = "WebRTCModule")
class WebRTCModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /** Local media streams by stream id (the streamURL JS hands to the screen-share view). */
  val localStreams: MutableMap<String, MediaStream> = ConcurrentHashMap()

  override fun getName(): String = "WebRTCModule"
}
