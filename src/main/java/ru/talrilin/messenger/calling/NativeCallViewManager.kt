/*
 * Registers a React Native view named TalrilinNativeCallView that builds a native call composite
 * view and turns the session-state map passed from JavaScript into a status text on that view.
 */
package ru.talrilin.messenger.calling

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class NativeCallViewManager : SimpleViewManager<NativeCallCompositeView>() {
    override fun getName(): String = "TalrilinNativeCallView"

    override fun createViewInstance(reactContext: ThemedReactContext): NativeCallCompositeView {
        // Runs the session manager's initialization with the application context each time a view
        // instance is created.
        NativeCallSessionManager.initialize(reactContext.applicationContext)
        return NativeCallCompositeView(reactContext)
    }

    @ReactProp(name = "sessionState")
    fun setSessionState(view: NativeCallCompositeView, value: ReadableMap?) {
        val phase = value?.getString("phase")?.trim().orEmpty()
        val explicitError = value?.getString("error")?.trim().orEmpty()
        // A non-blank error string takes priority. Otherwise the phase picks the status text:
        // phase "joined" with no error gives "Звонок продолжается", and a null map or an unknown
        // phase falls back to "Подключение…".
        val status = explicitError.ifEmpty {
            when (phase) {
                "failed" -> "Не удалось подключить звонок"
                "reconnecting" -> "Переподключаем звонок…"
                "joined" -> "Звонок продолжается"
                else -> "Подключение…"
            }
        }
        view.updateStatus(status)
    }
}
