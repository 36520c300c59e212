package ru.talrilin.messenger.testing

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ViewManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import expo.modules.kotlin.ModuleRegistry
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.MainApplication
import ru.talrilin.messenger.calling.CallFirebaseMessagingService
import ru.talrilin.messenger.push.TalrilinHmsMessageService
import standin.keystore.AndroidKeyStoreStandIn
import java.time.Duration

/**
 * Test-only: plays the parts that cannot run here. React Native's JS side calls the modules the app's
 * packages register and records their events; Android's system side and the user's launch activities,
 * deliver pushes, tokens, broadcasts, service intents and activity results, run the services the app
 * starts, grant permissions, switch the network and audio devices, and run the main looper while
 * background work goes on.
 */
class Host(private val out: (String) -> Unit = {}) {
  lateinit var app: MainApplication
  lateinit var context: RecordingReactContext
  val modules get() = context.modules
  val viewManagers = mutableListOf<ViewManager<*, *>>()
  var activity: ActivityController<out Activity>? = null
  var timeoutMs = 10_000L

  fun start(): Host {
    AndroidKeyStoreStandIn.install()
    ReactNativeFeatureFlagsForTests.setUp()
    app = RuntimeEnvironment.getApplication() as MainApplication
    // Android names the app's process and creates the manifest's content providers (WorkManager's and
    // Firebase's initializers) at start.
    ShadowApplication.setProcessName(app.packageName)
    app.applicationInfo.processName = app.packageName
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
      Robolectric.setupContentProvider(Class.forName(it.name) as Class<out ContentProvider>, it.authority)
    }
    connectivity.activeNetwork?.let { shadowOf(connectivity).setNetworkCapabilities(it, validated) }
    context = RecordingReactContext(app)
    context.onEvent = { name, data -> out("event: $name ${json(data)}") }
    for (reactPackage in hostPackages()) {
      if (reactPackage is BaseReactPackage) {
        reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.forEach { name ->
          reactPackage.getModule(name, context)?.let { modules += it }
        }
      } else {
        modules += reactPackage.createNativeModules(context)
      }
      viewManagers += reactPackage.createViewManagers(context)
    }
    modules.forEach { it.initialize() }
    return this
  }

  // DefaultReactNativeHost.getPackages() is protected: the host reads it as React Native does.
  @Suppress("UNCHECKED_CAST")
  private fun hostPackages() =
      app.reactNativeHost.javaClass.getDeclaredMethod("getPackages").apply { isAccessible = true }
          .invoke(app.reactNativeHost) as List<com.facebook.react.ReactPackage>

  fun module(name: String): NativeModule = modules.first { it.name == name }

  /** Every module JS can call: React Native's, then Expo's. */
  val moduleNames get() = modules.map { it.name } + ModuleRegistry.moduleNames()

  /** Calls a @ReactMethod (or an Expo AsyncFunction) by "Module.method" with JSON arguments;
   * returns "resolve: …" or "reject: CODE message". */
  fun call(target: String, args: JSONArray = JSONArray()): String {
    val (moduleName, methodName) = target.split('.', limit = 2)
    if (modules.none { it.name == moduleName }) {
      return runCatching { ModuleRegistry.callAsync(moduleName, methodName, (0 until args.length()).map { args.get(it) }) }
          .fold({ "resolve: ${json(it)}" }, { "reject: ${it.javaClass.simpleName} ${it.message}" })
    }
    val module = module(moduleName)
    val method = module.javaClass.methods.first {
      it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
    }
    val promise = RecordingPromise()
    var next = 0
    val values = method.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else convert(args.opt(next++), type)
    }
    method.invoke(module, *values.toTypedArray())
    if (method.parameterTypes.none { it == Promise::class.java }) return "called"
    await(timeoutMs) { promise.settled }
    if (!promise.settled) pendingCalls += target to promise
    return promise.outcome ?: "pending"
  }
  private val pendingCalls = mutableListOf<Pair<String, RecordingPromise>>()

  /** A data message to CallFirebaseMessagingService, or with [provider] "hms" to TalrilinHmsMessageService. */
  fun push(data: JSONObject, provider: String = "fcm") {
    if (provider == "hms") {
      val values = data.keys().asSequence().associateWith { data.get(it).toString() }
      Robolectric.buildService(TalrilinHmsMessageService::class.java).create().get()
          .onMessageReceived(com.huawei.hms.push.RemoteMessage(values, System.currentTimeMillis()))
    } else {
      val bundle = Bundle()
      data.keys().forEach { bundle.putString(it, data.get(it).toString()) }
      bundle.putLong("google.sent_time", System.currentTimeMillis())
      Robolectric.buildService(CallFirebaseMessagingService::class.java).create().get()
          .onMessageReceived(RemoteMessage(bundle))
    }
    idle(0)
  }

  /** A new push token from FCM or HMS to the app's messaging service. */
  fun token(spec: JSONObject) {
    val token = spec.getString("token")
    if (spec.getString("provider") == "hms") Robolectric.buildService(TalrilinHmsMessageService::class.java).create().get().onNewToken(token)
    else Robolectric.buildService(CallFirebaseMessagingService::class.java).create().get().onNewToken(token)
    idle(0)
  }

  fun activity(spec: JSONObject) = activity(intent(spec, MainActivity::class.java.name))

  private val activities = mutableMapOf<String, ActivityController<out Activity>>()

  /** Brings the intent's activity to the top, as Android does: the one below stops (or is destroyed if it finished). */
  fun activity(intent: Intent) {
    val name = intent.component!!.className
    val current = activity
    val existing = activities[name]?.takeIf { !it.get().isFinishing && !it.get().isDestroyed }
    if (current != null && current !== existing && !current.get().isDestroyed) {
      current.pause().stop()
      if (current.get().isFinishing) current.destroy()
    }
    activity = if (existing == null) {
      Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().also { activities[name] = it }
    } else {
      if (existing !== current) existing.restart().resume()
      existing.newIntent(intent)
    }
    context.onHostResume(activity!!.get())
    idle(0)
  }

  fun broadcast(spec: JSONObject) {
    val intent = intent(spec, null)
    val receiver = intent.component?.className?.let { Class.forName(it).getDeclaredConstructor().newInstance() }
    if (receiver is BroadcastReceiver) receiver.onReceive(app, intent) else app.sendBroadcast(intent)
    idle(0)
  }

  fun service(spec: JSONObject) {
    app.startService(intent(spec, null))
    runServices()
  }
  private var startId = 0
  /** Whether the services the app starts run while the host waits (as in [run]), or are left to the caller. */
  var runsServices = false
  private val services = mutableMapOf<String, ServiceController<out Service>>()

  private var telecomCalls = 0 to 0

  /** Runs each service the app started through onCreate/onStartCommand, and destroys those it stopped; binds the
   * app's Telecom ConnectionService for each call the app added (Telecom does so on the main thread). */
  fun runServices() {
    val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    val (incoming, outgoing) = telecom.allIncomingCalls.toList() to telecom.allOutgoingCalls.toList()
    telecomCalls.let { (seenIn, seenOut) ->
      telecomCalls = incoming.size to outgoing.size
      incoming.drop(seenIn).forEach { telecom.allowIncomingCall(it) }
      outgoing.drop(seenOut).forEach { telecom.allowOutgoingCall(it) }
    }
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val name = intent.component?.className ?: continue
      @Suppress("UNCHECKED_CAST")
      val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
      controller.withIntent(intent).startCommand(0, ++startId)
      shadowOf(Looper.getMainLooper()).idle()
    }
    while (true) {
      val intent = shadowOf(app).nextStoppedService ?: break
      services.remove(intent.component?.className)?.destroy()
    }
    services.entries.removeAll { (_, controller) -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
  }

  /** The result of the last activity the current one started for a result, to it and to React Native's listeners. */
  fun activityResult(spec: JSONObject) {
    val current = activity!!.get()
    // Robolectric hands out the latest first.
    val request = shadowOf(current).nextStartedActivityForResult ?: error("no activity was started for a result")
    while (shadowOf(current).nextStartedActivityForResult != null) continue
    val resultCode = spec.getInt("resultCode")
    val data = spec.optJSONObject("data")?.let { intent(it, null) }
    shadowOf(current).receiveResult(request.intent, resultCode, data)
    context.onActivityResult(current, request.requestCode, resultCode, data)
    idle(0)
  }

  /** The user sends the app to the background (stops its activity) or brings it back. */
  fun background(on: Boolean) {
    val controller = activity!!
    if (on) {
      controller.pause().stop()
      context.onHostPause()
    } else {
      controller.restart().resume()
      context.onHostResume(controller.get())
    }
    idle(0)
  }

  /** The device offers these communication devices (earpiece, speaker, wired_headset, bluetooth_sco). */
  fun audioDevices(names: JSONArray) {
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    val types = mapOf("earpiece" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        "wired_headset" to AudioDeviceInfo.TYPE_WIRED_HEADSET, "bluetooth_sco" to AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    app.getSystemService(AudioManager::class.java)!!.availableCommunicationDevices.forEach { audio.removeAvailableCommunicationDevice(it, true) }
    for (i in 0 until names.length()) {
      audio.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(types.getValue(names.getString(i))).build(), true)
    }
    idle(0)
  }

  /** The visible texts and buttons of the current activity. */
  fun screen(): List<String> {
    val lines = mutableListOf("screen: ${activity!!.get().javaClass.simpleName}")
    fun walk(view: View, inButton: Boolean) {
      if (!view.isShown) return
      val button = inButton || view.isClickable
      val label = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: view.contentDescription?.toString()
      val line = (if (button) "button: " else "text: ") + label
      // A button's icon and caption name it once.
      if (label != null && (view is TextView || view.isClickable) && lines.last() != line) lines += line
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), button)
    }
    walk(activity!!.get().window.decorView, false)
    return lines
  }

  /** The user presses the view that shows [text] (or the clickable view around it). */
  fun click(text: String) {
    fun find(view: View): View? {
      if (!view.isShown) return null
      val label = (view as? TextView)?.text?.toString() ?: view.contentDescription?.toString()
      if (label == text) return view
      if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
      return null
    }
    var view: View? = find(activity!!.get().window.decorView) ?: error("nothing shows \"$text\"")
    while (view != null && !view.isClickable) view = view.parent as? View
    view?.performClick()
    idle(0)
  }

  /** The constants a module gives JS: React's getConstants, or an Expo module's Constants. */
  fun constants(name: String): String =
      json(modules.firstOrNull { it.name == name }?.let { (it as com.facebook.react.bridge.BaseJavaModule).constants }
          ?: ModuleRegistry.constants(name))

  private var offline = false
  private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!
  private val validated = ShadowNetworkCapabilities.newInstance().also { caps ->
    listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN,
        NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
  }

  /** Takes the network away, or gives it back. */
  fun offline(on: Boolean) {
    val network = connectivity.activeNetwork
    offline = on
    shadowOf(connectivity).setDefaultNetworkActive(!on)
    if (on && network != null) shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
    connectivity.activeNetwork?.let { active -> shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(active) } }
    idle(0)
  }

  /** Runs the main looper for [ms] while background threads work in real time, on a validated network. */
  fun idle(ms: Long) = await(ms) { false }

  /** As [idle], until [done] holds or [ms] have passed. */
  fun await(ms: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    do {
      if (!offline) connectivity.activeNetwork?.let { network ->
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, validated) }
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (runsServices) runServices()
      if (ms > 0) Thread.sleep(10)
    } while (!done() && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs a JSON list of steps (see README), printing what each gives. */
  fun run(steps: JSONArray) {
    runsServices = true
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      when {
        step.has("call") -> out(call(step.getString("call"), step.optJSONArray("args") ?: JSONArray()))
        step.has("activity") -> activity(step.getJSONObject("activity"))
        step.has("push") -> push(step.getJSONObject("push"), step.optString("provider", "fcm"))
        step.has("token") -> token(step.getJSONObject("token"))
        step.has("broadcast") -> broadcast(step.getJSONObject("broadcast"))
        step.has("service") -> service(step.getJSONObject("service"))
        step.has("idle") -> idle(step.getLong("idle"))
        step.has("grant") -> step.getJSONArray("grant").let { p -> shadowOf(app).grantPermissions(*Array(p.length()) { p.getString(it) }) }
        step.has("activityResult") -> activityResult(step.getJSONObject("activityResult"))
        step.has("offline") -> offline(step.getBoolean("offline"))
        step.has("constants") -> out("constants: ${constants(step.getString("constants"))}")
        step.has("screen") -> screen().forEach(out)
        step.has("click") -> click(step.getString("click"))
        step.has("background") -> background(step.getBoolean("background"))
        step.has("audioDevices") -> audioDevices(step.getJSONArray("audioDevices"))
        else -> out("unknown step: $step")
      }
      runServices()
      report()
    }
  }

  private val shown = mutableMapOf<String, android.app.Notification>()

  /** Prints the calls that settled later, the activities the app started and the notifications it posted or removed
   * since the last step. */
  private fun report() {
    pendingCalls.removeAll { (target, promise) -> promise.settled.also { if (it) out("$target ${promise.outcome}") } }
    // Robolectric hands out the latest first.
    for (started in generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()) {
      out("started: ${started.action ?: "-"} ${started.dataString ?: "-"} ${started.component?.className ?: "-"}")
      // Android shows the app's own activities; other apps' screens (settings, the installer) stay printed only.
      if (started.component?.packageName == app.packageName) activity(started)
    }
    val now = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .associate { (if (it.tag == null) "${it.id}" else "${it.tag}/${it.id}") to it.notification }
    now.forEach { (id, n) ->
      if (shown[id] !== n) {
        val extras = n.extras
        out("notification: $id ${n.channelId} ${extras.getCharSequence("android.title")} ${extras.getCharSequence("android.text")}")
      }
    }
    (shown.keys - now.keys).forEach { out("notification removed: $it") }
    shown.clear()
    shown += now
  }

  private fun intent(spec: JSONObject, defaultClass: String?): Intent {
    val intent = Intent()
    (spec.optString("class").ifBlank { defaultClass })?.let { intent.setClassName(app, it) }
    spec.optString("action").ifBlank { null }?.let { intent.action = it }
    intent.setDataAndType(spec.optString("data").ifBlank { null }?.let(Uri::parse), spec.optString("type").ifBlank { null })
    spec.optJSONObject("extras")?.let { extras ->
      extras.keys().forEach { key ->
        when (val value = extras.get(key)) {
          is String -> intent.putExtra(key, value)
          is Boolean -> intent.putExtra(key, value)
          is Int -> intent.putExtra(key, value)
          is Long -> intent.putExtra(key, value)
          is Number -> intent.putExtra(key, value.toDouble())
          // {"long": 5} for extras read as Long, {"uri": …}, {"uris": […]} and {"intent": INTENT} for parcelables
          is JSONObject -> when {
            value.has("uri") -> intent.putExtra(key, Uri.parse(value.getString("uri")))
            value.has("uris") -> value.getJSONArray("uris").let { uris ->
              intent.putParcelableArrayListExtra(key, ArrayList((0 until uris.length()).map { Uri.parse(uris.getString(it)) }))
            }
            value.has("intent") -> intent.putExtra(key, this.intent(value.getJSONObject("intent"), null))
            else -> intent.putExtra(key, value.getLong("long"))
          }
        }
      }
    }
    return intent
  }

  companion object {
    fun convert(value: Any?, type: Class<*>): Any? = when {
      value == null || value == JSONObject.NULL -> if (type == Boolean::class.javaPrimitiveType) false else if (type.isPrimitive) 0 else null
      type == String::class.java -> value.toString()
      type == Boolean::class.javaPrimitiveType || type == java.lang.Boolean::class.java -> value as Boolean
      type == Double::class.javaPrimitiveType || type == java.lang.Double::class.java -> (value as Number).toDouble()
      type == Int::class.javaPrimitiveType || type == java.lang.Integer::class.java -> (value as Number).toInt()
      type == Long::class.javaPrimitiveType || type == java.lang.Long::class.java -> (value as Number).toLong()
      ReadableMap::class.java.isAssignableFrom(type) -> map(value as JSONObject)
      ReadableArray::class.java.isAssignableFrom(type) -> array(value as JSONArray)
      else -> value
    }

    fun map(json: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
      json.keys().forEach { key ->
        when (val v = json.get(key)) {
          JSONObject.NULL -> putNull(key)
          is JSONObject -> putMap(key, map(v))
          is JSONArray -> putArray(key, array(v))
          is String -> putString(key, v)
          is Boolean -> putBoolean(key, v)
          is Number -> putDouble(key, v.toDouble())
        }
      }
    }

    fun array(json: JSONArray): JavaOnlyArray = JavaOnlyArray().apply {
      for (i in 0 until json.length()) {
        when (val v = json.get(i)) {
          JSONObject.NULL -> pushNull()
          is JSONObject -> pushMap(map(v))
          is JSONArray -> pushArray(array(v))
          is String -> pushString(v)
          is Boolean -> pushBoolean(v)
          is Number -> pushDouble(v.toDouble())
        }
      }
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      else -> plain(value).toString()
    }

    /** JS-side view of what a module sent: maps and arrays, nested ones too, as org.json values. */
    private fun plain(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is ReadableMap -> plain(value.toHashMap())
      is ReadableArray -> plain(value.toArrayList())
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), plain(v)) } }
      is Iterable<*> -> JSONArray().apply { value.forEach { put(plain(it)) } }
      else -> value
    }
  }
}

/** Test-only: a JS promise that remembers how it settled. */
class RecordingPromise : Promise {
  @Volatile var outcome: String? = null
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  val settled get() = outcome != null

  override fun resolve(value: Any?) { this.value = value; outcome = "resolve: ${Host.json(value)}" }
  private fun fail(code: String?, message: String?) { this.code = code; outcome = "reject: $code $message" }
  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("Prefer passing a code") override fun reject(message: String) = fail(null, message)
}
