// Stand-in for react-native-webrtc's ThreadUtils: the single executor thread that all WebRTC
// object work runs on.
package com.oney.WebRTCModule

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtils {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "WebRTCModule").apply { isDaemon = true }
  }

  @JvmStatic
  fun runOnExecutor(runnable: Runnable) {
    executor.execute(runnable)
  }
}
