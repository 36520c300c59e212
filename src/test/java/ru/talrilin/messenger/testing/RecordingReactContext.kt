package ru.talrilin.messenger.testing

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Test-only: the JS side of React Native. A ReactApplicationContext whose event emitter records every
 * event the modules send, and which hands out the host's modules by name, and by class as React Native does
 * (through the class's @ReactModule name).
 */
class RecordingReactContext(base: Context) : BridgeReactContext(base) {
  val events = mutableListOf<Pair<String, Any?>>()
  var onEvent: (String, Any?) -> Unit = { _, _ -> }
  val modules = mutableListOf<NativeModule>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter, ReactContext.RCTDeviceEventEmitter,
      RCTEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      synchronized(events) { events += eventName to data }
      onEvent(eventName, data)
    }

    // view events (a view's id and the event name)
    override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) = emit(eventName, params)
    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
  }

  init {
    // ReactQueueConfigurationImpl is Kotlin-internal: create the UI/native queue threads as RN does, by reflection
    val create = Class.forName("com.facebook.react.bridge.queue.ReactQueueConfigurationImpl").getMethod(
        "create", ReactQueueConfigurationSpec::class.java, QueueThreadExceptionHandler::class.java)
    initializeMessageQueueThreads(
        create.invoke(null, ReactQueueConfigurationSpec.createDefault(), QueueThreadExceptionHandler { throw it })
            as ReactQueueConfiguration)
  }

  override fun hasActiveReactInstance(): Boolean = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      if (jsInterface.isInstance(emitter)) emitter as T else super.getJSModule(jsInterface)

  @Suppress("UNCHECKED_CAST")
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      nativeModuleInterface.getAnnotation(ReactModule::class.java)?.let { getNativeModule(it.name) as T? }

  override fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.name == moduleName }

  fun eventsNamed(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }
}
