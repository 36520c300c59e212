/*
 * Represents one self-managed Telecom call to the system and relays what the system does. Answer,
 * reject, abort and disconnect go to TelecomCallRegistry; mute and audio-route changes go to
 * BackgroundCallHost and the incoming-call UI. The audio route is kept as a short string
 * ("earpiece", "speaker", "bluetooth", "headset"). On Android 14+ routes come from CallEndpoint
 * callbacks, and on older versions from the CallAudioState bitmask. The state those callbacks
 * store feeds `availableRoutes`, `availableDevices` and `selectRoute`.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

class TalrilinTelecomConnection(
    private val appContext: Context,
    private val callId: String,
    callerName: String,
    kind: String,
    incoming: Boolean = true,
) : Connection() {
  /**
   * Stays empty until the first route callback; on 14+ an endpoint of an unmapped type also leaves
   * it empty.
   */
  var currentRoute: String = ""; private set
  var currentDeviceId: String = ""; private set
  var currentDeviceName: String = ""; private set
  /**
   * Set only by onAvailableCallEndpointsChanged, so on 14+ the route and device lists are empty
   * until the system reports endpoints.
   */
  private var endpoints: List<CallEndpoint> = emptyList()
  /**
   * The video state is bidirectional only when kind is exactly "video". The connection starts
   * ringing when incoming and dialing otherwise.
   */
  init {
    connectionProperties = PROPERTY_SELF_MANAGED
    connectionCapabilities = CAPABILITY_MUTE
    setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
    audioModeIsVoip = true
    if (kind == "video") videoState = VideoProfile.STATE_BIDIRECTIONAL
    setInitializing()
    if (incoming) setRinging() else setDialing()
    currentRoute = ""; currentDeviceId = ""; currentDeviceName = ""
    endpoints = emptyList()
  }
  /**
   * Endpoint types outside these four map to null and are dropped from every list built here.
   */
  private fun routeForEndpoint(endpoint: CallEndpoint): String? = when (endpoint.endpointType) {
    CallEndpoint.TYPE_EARPIECE -> "earpiece"
    CallEndpoint.TYPE_SPEAKER -> "speaker"
    CallEndpoint.TYPE_BLUETOOTH -> "bluetooth"
    CallEndpoint.TYPE_WIRED_HEADSET -> "headset"
    else -> null
  }
  /**
   * Bitmask of routes and last mute flag from CallAudioState, used only below Android 14.
   */
  private var legacySupportedRoutes = 0; private var legacySystemMuted = false
  /**
   * Android 14+ path. The label prefers the system's endpoint name for headset and bluetooth, and
   * falls back to the raw name for unmapped types.
   */
  override fun onCallEndpointChanged(endpoint: CallEndpoint) {
    currentRoute = routeForEndpoint(endpoint).orEmpty()
    currentDeviceId = endpoint.identifier.toString()
    currentDeviceName = routeLabel(currentRoute, endpoint.endpointName.toString())
    TelecomIncomingCallActivity.updateAudioRoute(callId, currentRoute)
    BackgroundCallHost.emitState(appContext)
  }
  /**
   * distinct collapses several endpoints of one type, such as two bluetooth devices, into one
   * route. On the legacy path a mask with the earpiece and speaker bits gives ["earpiece",
   * "speaker"].
   */
  fun availableRoutes(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    endpoints.mapNotNull(::routeForEndpoint).distinct()
  } else {
    buildList {
      if (legacySupportedRoutes and CallAudioState.ROUTE_EARPIECE != 0) add("earpiece")
      if (legacySupportedRoutes and CallAudioState.ROUTE_SPEAKER != 0) add("speaker")
      if (legacySupportedRoutes and CallAudioState.ROUTE_BLUETOOTH != 0) add("bluetooth")
      if (legacySupportedRoutes and CallAudioState.ROUTE_WIRED_HEADSET != 0) add("headset")
    }
  }
  /**
   * The legacy path passes no name, so headset and bluetooth fall back to the fixed texts.
   */
  private fun routeLabel(route: String, name: String = ""): String = when (route) {
    "speaker" -> "Громкая связь"
    "earpiece" -> "Разговорный динамик"
    "headset" -> name.ifBlank { "Проводная гарнитура" }
    "bluetooth" -> name.ifBlank { "Bluetooth (устройство выбирает система)" }
    else -> name
  }
  /**
   * On 14+ each device is keyed by its endpoint identifier. On older versions the id is the route
   * name itself, which selectRoute also accepts.
   */
  fun availableDevices(): List<Map<String, String>> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    endpoints.mapNotNull { endpoint -> routeForEndpoint(endpoint)?.let { route -> mapOf("id" to endpoint.identifier.toString(), "type" to route, "label" to routeLabel(route, endpoint.endpointName.toString())) } }
  } else availableRoutes().map { route -> mapOf("id" to route, "type" to route, "label" to routeLabel(route)) }
  override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
    endpoints = availableEndpoints.toList(); BackgroundCallHost.emitState(appContext)
  }
  /**
   * Mute is forwarded only when the background host is enabled, and carries the source
   * "android_telecom_system".
   */
  override fun onMuteStateChanged(isMuted: Boolean) {
    if (BackgroundCallHost.enabled(appContext)) BackgroundCallHost.dispatch(appContext, CallActionPayload(if (isMuted) "mute_call" else "unmute_call", callId, "android_telecom_system"))
  }
  /**
   * Acts only below Android 14; newer versions report routes through the endpoint callbacks. An
   * unknown route is treated as earpiece. legacySystemMuted starts false, so mute is forwarded
   * only on a change: a first state that is unmuted sends nothing.
   */
  @Suppress("DEPRECATION")
  override fun onCallAudioStateChanged(state: CallAudioState) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      legacySupportedRoutes = state.supportedRouteMask
      currentRoute = when (state.route) {
        CallAudioState.ROUTE_EARPIECE -> "earpiece"
        CallAudioState.ROUTE_SPEAKER -> "speaker"
        CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
        CallAudioState.ROUTE_WIRED_HEADSET -> "headset"
        else -> "earpiece"
      }; currentDeviceId = currentRoute; currentDeviceName = routeLabel(currentRoute)
      TelecomIncomingCallActivity.updateAudioRoute(callId, currentRoute)
      BackgroundCallHost.emitState(appContext)
      if (legacySystemMuted != state.isMuted) { legacySystemMuted = state.isMuted; onMuteStateChanged(state.isMuted) }
    }
  }
  /**
   * On 14+ this returns true once the request is issued; the outcome arrives later on the main
   * executor, and failures are only logged. An unrecognised string that matches no identifier
   * returns false. On the legacy path any unrecognised string selects the earpiece and returns
   * true.
   */
  fun selectRoute(route: String): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    val type = when (route) { "speaker" -> CallEndpoint.TYPE_SPEAKER; "wired-headset", "headset" -> CallEndpoint.TYPE_WIRED_HEADSET; "bluetooth-audio", "bluetooth" -> CallEndpoint.TYPE_BLUETOOTH; else -> CallEndpoint.TYPE_EARPIECE }
    // Match an endpoint by its identifier first, then fall back to the first endpoint of the requested route type.
    val target = endpoints.firstOrNull { it.identifier.toString() == route } ?: endpoints.firstOrNull { route in listOf("speaker", "earpiece", "bluetooth", "bluetooth-audio", "headset", "wired-headset") && it.endpointType == type } ?: return false
    requestCallEndpointChange(target, appContext.mainExecutor, object : OutcomeReceiver<Void?, CallEndpointException> {
      override fun onResult(result: Void?) { BackgroundCallHost.emitState(appContext) }
      override fun onError(error: CallEndpointException) { Log.w(TAG, "Route request failed: ${error.code}") }
    })
    true
  } else {
    val mask = when (route) { "speaker" -> CallAudioState.ROUTE_SPEAKER; "wired-headset", "headset" -> CallAudioState.ROUTE_WIRED_HEADSET; "bluetooth-audio", "bluetooth" -> CallAudioState.ROUTE_BLUETOOTH; else -> CallAudioState.ROUTE_EARPIECE }
    @Suppress("DEPRECATION") setAudioRoute(mask); true
  }
  /**
   * Telecom asks the app to show its own incoming UI because the connection is self-managed.
   */
  override fun onShowIncomingCallUi() { Log.d(TAG, "onShowIncomingCallUi callId=$callId state=$state"); TelecomCallRegistry.launchIncomingCallUi(appContext, callId) }
  override fun onAnswer() { Log.d(TAG, "onAnswer callId=$callId state=$state"); TelecomCallRegistry.answer(appContext, callId, "android_telecom_system") }
  override fun onAnswer(videoState: Int) { Log.d(TAG, "onAnswer(videoState=$videoState) callId=$callId state=$state"); TelecomCallRegistry.answer(appContext, callId, "android_telecom_system") }
  /**
   * Reject, abort and disconnect all end in a decline through the registry.
   */
  override fun onReject() { Log.d(TAG, "onReject callId=$callId state=$state"); TelecomCallRegistry.decline(appContext, callId, "android_telecom_system") }
  override fun onAbort() { Log.d(TAG, "onAbort callId=$callId state=$state"); TelecomCallRegistry.decline(appContext, callId, "android_telecom_system") }
  override fun onDisconnect() { Log.d(TAG, "onDisconnect callId=$callId state=$state"); TelecomCallRegistry.decline(appContext, callId, "android_telecom_system") }
  /**
   * Repeated calls do nothing once active. Below Android P, audio focus is requested from the
   * background host.
   */
  fun promoteToActive() {
    Log.d(TAG, "promoteToActive callId=$callId state=$state"); if (state == STATE_ACTIVE) return; setActive()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && BackgroundCallHost.enabled(appContext)) BackgroundCallHost.focus(appContext, true)
  }
  /**
   * Focus is released only if the call was active, matching promoteToActive. destroy() then
   * removes the connection from Telecom.
   */
  fun disconnectWith(causeCode: Int) {
    Log.d(TAG, "disconnectWith callId=$callId causeCode=$causeCode state=$state")
    if (state == STATE_ACTIVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && BackgroundCallHost.enabled(appContext)) BackgroundCallHost.focus(appContext, false)
    setDisconnected(DisconnectCause(causeCode)); destroy()
  }
  companion object { private const val TAG = "TalrilinTelecom" }
}
