package ru.talrilin.messenger.testing

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.pm.PackageManager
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
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import expo.modules.kotlin.ModuleRegistry
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.MainApplication
import ru.talrilin.messenger.calling.CallFirebaseMessagingService
import standin.keystore.AndroidKeyStoreStandIn
import java.time.Duration

/**
 * Test-only: plays the parts that cannot run here. React Native's JS side calls the modules the app's
 * packages register and records their events; Android's system side launches activities, delivers
 * pushes, broadcasts and service intents, and runs the main looper while background work goes on.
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
    return promise.outcome ?: "pending"
  }

  /** An FCM data message to CallFirebaseMessagingService. */
  fun push(data: JSONObject) {
    val bundle = Bundle()
    data.keys().forEach { bundle.putString(it, data.get(it).toString()) }
    bundle.putLong("google.sent_time", System.currentTimeMillis())
    Robolectric.buildService(CallFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(bundle))
    idle(0)
  }

  fun activity(spec: JSONObject) {
    val intent = intent(spec, MainActivity::class.java.name)
    val current = activity
    if (current != null && current.get().javaClass.name == intent.component?.className) {
      current.newIntent(intent)
    } else {
      activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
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
    val intent = intent(spec, null)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
    Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
    idle(0)
  }
  private var startId = 0

  /** Runs the main looper for [ms] while background threads work in real time, on a validated network. */
  fun idle(ms: Long) = await(ms) { false }

  /** As [idle], until [done] holds or [ms] have passed. */
  fun await(ms: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
      listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN,
          NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
    }
    do {
      connectivity.activeNetwork?.let { network ->
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (ms > 0) Thread.sleep(10)
    } while (!done() && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs a JSON list of steps (see README), printing what each gives. */
  fun run(steps: JSONArray) {
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      when {
        step.has("call") -> out(call(step.getString("call"), step.optJSONArray("args") ?: JSONArray()))
        step.has("activity") -> activity(step.getJSONObject("activity"))
        step.has("push") -> push(step.getJSONObject("push"))
        step.has("broadcast") -> broadcast(step.getJSONObject("broadcast"))
        step.has("service") -> service(step.getJSONObject("service"))
        step.has("idle") -> idle(step.getLong("idle"))
        else -> out("unknown step: $step")
      }
    }
  }

  private fun intent(spec: JSONObject, defaultClass: String?): Intent {
    val intent = Intent()
    (spec.optString("class").ifBlank { defaultClass })?.let { intent.setClassName(app, it) }
    spec.optString("action").ifBlank { null }?.let { intent.action = it }
    spec.optString("data").ifBlank { null }?.let { intent.data = Uri.parse(it) }
    spec.optJSONObject("extras")?.let { extras ->
      extras.keys().forEach { key ->
        when (val value = extras.get(key)) {
          is String -> intent.putExtra(key, value)
          is Boolean -> intent.putExtra(key, value)
          is Int -> intent.putExtra(key, value)
          is Long -> intent.putExtra(key, value)
          is Number -> intent.putExtra(key, value.toDouble())
          // {"long": 5} for extras read as Long
          is JSONObject -> intent.putExtra(key, value.getLong("long"))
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
