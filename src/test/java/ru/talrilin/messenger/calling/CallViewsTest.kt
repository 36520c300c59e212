package ru.talrilin.messenger.calling

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.gardalor.WebRTCModule.TalrilinScreenShareBinding
import com.gardalor.WebRTCModule.WebRTCModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.webrtc.MediaStream
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallViewsTest {
  private lateinit var host: Host
  private lateinit var themed: ThemedReactContext
  private lateinit var window: FrameLayout

  @Before
  fun start() {
    host = Host().start()
    themed = ThemedReactContext(host.context, host.context)
    window = FrameLayout(host.app)
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(window)
  }

  @Suppress("UNCHECKED_CAST")
  private fun <V : android.view.View> create(name: String, tag: Int, props: JavaOnlyMap): Pair<ViewManager<V, *>, V> {
    val manager = host.viewManagers.first { it.name == name } as ViewManager<V, *>
    return manager to manager.createView(tag, themed, ReactStylesDiffMap(props), null, null)
  }

  @Test
  fun nativeCallViewShowsSessionStatusAndSurvivesAttachWithoutRoom() {
    val (manager, view) = create<NativeCallCompositeView>(
      "TalrilinNativeCallView", 1, JavaOnlyMap.of("sessionState", JavaOnlyMap.of("phase", "reconnecting")))
    val status = view.getChildAt(2) as TextView
    assertEquals("Переподключаем звонок…", status.text)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("sessionState", JavaOnlyMap.of("phase", "failed", "error", " Нет сети "))))
    assertEquals("Нет сети", status.text)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("sessionState", null)))
    assertEquals("Подключение…", status.text)
    // Without a room, binding on attach and unbinding on detach leave the renderers alone.
    window.addView(view)
    window.removeView(view)
    assertEquals(3, view.childCount)
  }

  private class FakeTrack(private val failing: Boolean = false) : VideoTrack(1L) {
    val sinks = mutableListOf<VideoSink>()
    override fun addSink(sink: VideoSink) {
      if (failing) throw IllegalStateException("disposed")
      sinks += sink
    }
    override fun removeSink(sink: VideoSink) {
      if (failing) throw IllegalStateException("disposed")
      sinks -= sink
    }
  }

  private fun stream(track: VideoTrack?) = MediaStream(1L).apply { track?.let { videoTracks += it } }

  @Test
  fun screenShareViewBindsTheLocalStreamItIsGiven() {
    val webrtc = host.module("WebRTCModule") as WebRTCModule
    val first = FakeTrack()
    val second = FakeTrack()
    webrtc.localStreams["s1"] = stream(first)
    webrtc.localStreams["s2"] = stream(second)
    val (manager, view) = create<ScreenShareView>("TalrilinScreenShareView", 2, JavaOnlyMap.of("streamURL", "s1"))
    host.idle(50)
    assertTrue("a detached view defers binding", first.sinks.isEmpty())
    window.addView(view)
    host.await(2_000) { first.sinks.size == 1 }
    assertEquals(1, first.sinks.size)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("streamURL", "s2")))
    host.await(2_000) { second.sinks.size == 1 && first.sinks.isEmpty() }
    assertEquals(listOf(0, 1), listOf(first.sinks.size, second.sinks.size))
    manager.onDropViewInstance(view)
    host.await(2_000) { second.sinks.isEmpty() }
    assertTrue(second.sinks.isEmpty())
  }
}
