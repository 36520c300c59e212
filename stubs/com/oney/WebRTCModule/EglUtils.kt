// Stand-in for react-native-webrtc's EglUtils: the one root EGL context that all WebRTC renderers
// share, created on first use with org.webrtc's EglBase (EGL14).
package com.oney.WebRTCModule

import org.webrtc.EglBase

object EglUtils {
  private val rootEglBase: EglBase by lazy { EglBase.create() }

  @JvmStatic
  fun getRootEglBaseContext(): EglBase.Context = rootEglBase.eglBaseContext
}
