// Stand-in for react-native-webrtc's EglUtils. The shared root EGL context is native and is not
// created here, so there is none: callers pass null on, and org.webrtc's EglRenderer then makes
// its own context.
package com.gardalor.WebRTCModule

import org.webrtc.EglBase

object EglUtils {
  @JvmStatic
  fun getRootEglBaseContext(): EglBase.Context? = null
}
