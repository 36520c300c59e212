/*
 * Robolectric tests for the call views that Host registers, the screen-share sink binding,
 * frame-progress events and the contain-fit size helper. start builds a fresh Host, a themed
 * context and a FrameLayout set as the content of a set-up activity, so adding a view to window
 * attaches it and removing it detaches it. Binding work runs on the ThreadUtils executor, so tests
 * call drainExecutor before checking sinks. Views are created through their managers with initial
 * props, and props are changed through updateProperties, as React would do.
 */
package ru.talrilin.messenger.calling

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.oney.WebRTCModule.TalrilinScreenShareBinding
import com.oney.WebRTCModule.ThreadUtils
import com.oney.WebRTCModule.WebRTCModule
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    // setup() takes the activity through create, start and resume, so window is attached and views
    // added to it get attach callbacks.
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(window)
  }

  @Suppress("UNCHECKED_CAST")
  private fun <V : View> create(name: String, tag: Int, props: JavaOnlyMap): Pair<ViewManager<V, *>, V> {
    val manager = host.viewManagers.first { it.name == name } as ViewManager<V, *>
    return manager to manager.createView(tag, themed, ReactStylesDiffMap(props), null, null)
  }

  @Test
  fun nativeCallViewShowsSessionStatusAndSurvivesAttachWithoutRoom() {
    val (manager, view) = create<NativeCallCompositeView>(
      "TalrilinNativeCallView", 1, JavaOnlyMap.of("sessionState", JavaOnlyMap.of("phase", "reconnecting")))
    // The status text is the third child, and the view keeps exactly three children.
    val status = view.getChildAt(2) as TextView
    assertEquals("Переподключаем звонок…", status.text)
    // For the failed phase the trimmed error becomes the status; a null session state falls back
    // to the connecting text.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("sessionState", JavaOnlyMap.of("phase", "failed", "error", " Нет сети "))))
    assertEquals("Нет сети", status.text)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("sessionState", JavaOnlyMap.of("phase", "joined"))))
    assertEquals("Звонок продолжается", status.text)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("sessionState", null)))
    assertEquals("Подключение…", status.text)
    // Without a room, binding on attach and unbinding on detach leave the renderers alone.
    window.addView(view)
    window.removeView(view)
    assertEquals(3, view.childCount)
  }

  /**
   * Wraps native handle 1 and records attached sinks. failAdd and failRemove make the calls throw,
   * as a disposed track would, and removeCalls counts every attempt, including ones that throw.
   */
  private class FakeTrack(var failAdd: Boolean = false, var failRemove: Boolean = false) : VideoTrack(1L) {
    val sinks = mutableListOf<VideoSink>()
    var removeCalls = 0
    override fun addSink(sink: VideoSink) {
      if (failAdd) throw IllegalStateException("disposed")
      sinks += sink
    }
    override fun removeSink(sink: VideoSink) {
      removeCalls++
      if (failRemove) throw IllegalStateException("disposed")
      sinks -= sink
    }
  }

  /**
   * A null track gives a stream with no video tracks.
   */
  private fun stream(track: VideoTrack?) = MediaStream(1L).apply { track?.let { videoTracks += it } }

  /**
   * Queues a task on the executor and waits up to 5 s for it to run, failing the test otherwise.
   * The checks that follow assume earlier binding work has finished by then.
   */
  private fun drainExecutor() {
    val done = CountDownLatch(1)
    ThreadUtils.runOnExecutor { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  @Test
  fun screenShareViewBindsTheLocalStreamItIsGiven() {
    val webrtc = host.module("WebRTCModule") as WebRTCModule
    val first = FakeTrack()
    val second = FakeTrack()
    webrtc.localStreams["s1"] = stream(first)
    webrtc.localStreams["s2"] = stream(second)
    val (manager, view) = create<ScreenShareView>("TalrilinScreenShareView", 2, JavaOnlyMap.of("streamURL", "s1"))
    // No sink is added before the view is attached to the window.
    drainExecutor()
    assertTrue("a detached view defers binding", first.sinks.isEmpty())
    window.addView(view)
    drainExecutor()
    assertEquals(1, first.sinks.size)
    // Switching streamURL moves the sink from the first track to the second; dropping the view
    // then removes it from the second.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("streamURL", "s2")))
    drainExecutor()
    assertEquals(listOf(0, 1), listOf(first.sinks.size, second.sinks.size))
    manager.onDropViewInstance(view)
    drainExecutor()
    assertTrue(second.sinks.isEmpty())
  }

  @Test
  fun screenShareBindingRecordsOnlyAPairWhoseSinkWasAdded() {
    val webrtc = host.module("WebRTCModule") as WebRTCModule
    val live = FakeTrack()
    val disposed = FakeTrack(failAdd = true)
    webrtc.localStreams["live"] = stream(live)
    webrtc.localStreams["disposed"] = stream(disposed)
    webrtc.localStreams["empty"] = stream(null)
    // Uses the binding directly with a no-op sink, with no view involved.
    val binding = TalrilinScreenShareBinding(webrtc)
    val sink = VideoSink { }

    binding.bind("live", sink)
    live.failRemove = true
    // The failing removeSink of the old pair is ignored and the new URL is still looked up.
    binding.bind("empty", sink)
    binding.bind("missing", sink)
    binding.bind("disposed", sink)
    binding.bind(null, sink)
    drainExecutor()
    // Only the first rebind tried to remove from the live track. After that failed removal, no
    // later bind touched the live track again.
    assertEquals(1, live.removeCalls)
    // Neither a stream without a video track nor a failed addSink left a pair to unbind.
    assertEquals(0, disposed.removeCalls)
  }

  /** Test-only: a React context whose view event emitter records the events views send. */
  private class ViewEventContext(base: Context) : BridgeReactContext(base) {
    /**
     * Records only onFrameProgress events, as the target view tag paired with the event params.
     */
    val events = mutableListOf<Pair<Int, WritableMap?>>()
    private val emitter = object : RCTEventEmitter {
      override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
        if (eventName == "onFrameProgress") events += targetTag to params
      }
      override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
    }
    /**
     * Reports an active instance so the view will emit events.
     */
    override fun hasActiveReactInstance() = true
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? = null
  }

  @Test
  fun screenShareViewReportsFramesOfItsStreamAtMostTwiceASecond() {
    val context = ViewEventContext(host.app)
    // The id 7 is the target tag of every recorded event.
    val view = ScreenShareView(ThemedReactContext(context, context)).apply { id = 7; streamURL = "s1" }
    // The callback takes a streamURL, a width and a height.
    val report = view.onFrameDecoded!!
    report("s1", 1920, 1080)
    assertTrue("frames are reported only once accepted", context.events.isEmpty())
    view.acceptFrames = true
    report("s1", 1920, 1080)
    report("s1", 1920, 1080)
    // The repeated s1 frame falls inside the throttle window and the s0 frame is not the view's
    // stream, so neither is reported.
    report("s0", 640, 480)
    assertEquals(1, context.events.size)
    // Advancing the main looper 500 ms opens the next reporting window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    report("s1", 1280, 720)
    assertEquals(2, context.events.size)
    view.streamURL = "s2"
    // Reported with no time advanced since the previous event, so a new streamURL does not wait
    // for the throttle window.
    report("s2", 800, 600)
    assertEquals(listOf(7, 7, 7), context.events.map { it.first })
    assertEquals(listOf("s1", 1280, 720), context.events[1].second!!.let { listOf(it.getString("streamURL"), it.getInt("width"), it.getInt("height")) })
    assertEquals("s2", context.events[2].second!!.getString("streamURL"))
  }

  @Test
  fun screenShareContentKeepsTheFrameAspectInsideTheView() {
    // Scaling 1920×1080 to the 1080 width gives 1080/1920 × 1080 = 607.5, which rounds to 608. For
    // 1600×1200 in 1000×600 the smaller scale is 600/1200 = 0.5, giving 800×600. A zero frame or a
    // negative view side gives 0×0.
    assertEquals(1080 to 608, screenShareContainedSize(1080, 1920, 1920, 1080))
    assertEquals(800 to 600, screenShareContainedSize(1000, 600, 1600, 1200))
    assertEquals(0 to 0, screenShareContainedSize(1080, 1920, 0, 1080))
    assertEquals(0 to 0, screenShareContainedSize(-1, 1920, 1920, 1080))
  }
}
