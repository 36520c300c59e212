/*
 * Runs the lock-screen call screen for a call that Telecom holds. onCreate builds a
 * LockedCallView, wires its buttons to TelecomCallRegistry, BackgroundCallHost and
 * IncomingCallCoordinator, and registers for call-state broadcasts; bind then reads the call from
 * the intent extras. bind runs again on every new intent, so one instance can switch to another
 * call. The latest instance is kept in a weak static reference, so native code elsewhere can push
 * audio route, mute and readiness updates onto its view on the UI thread.
 */
package ru.talrilin.messenger.calling

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.talrilin.messenger.MainActivity

/**
 * Incoming-call screen for a Telecom call, shown over the lock screen. With background calls
 * enabled an answered call stays here with its in-call controls; otherwise answering opens the app
 * (after unlocking when the device is locked).
 */
class TelecomIncomingCallActivity : Activity() {
    private lateinit var view: LockedCallView
    /**
     * Stays empty until bind accepts a call. The state receiver and the static updates compare
     * against it.
     */
    private var callId = ""
    /**
     * True once the screen shows in-call controls; updateRuntimeState redraws the controls only
     * then.
     */
    private var answered = false
    /**
     * Runs avatar loading on the main thread. SupervisorJob keeps one failed load from cancelling
     * the scope, and onDestroy cancels everything.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var avatarJob: Job? = null

    // The action and keys are the literals TelecomCallRegistry broadcasts with.
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only this call's broadcasts act. "ended" closes the screen; "active" switches to
            // in-call controls, or closes the screen when background calls are off.
            if (intent.getStringExtra("talrilin_call_id") != callId) return
            when (intent.getStringExtra("state")) {
                "ended" -> finish()
                "active" -> if (BackgroundCallHost.enabled(context)) showAnswered() else finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27+ has activity methods for showing over the lock screen; older versions need the
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        view = LockedCallView(this).apply {
            onAnswer = ::answer
            onEnd = {
                TelecomCallRegistry.decline(this@TelecomIncomingCallActivity, callId, SOURCE_ACTIVITY)
                finish()
            }
            // muted is the view's current state, so a muted view sends unmute_call and an unmuted
            // one sends mute_call.
            onMute = {
                BackgroundCallHost.dispatch(
                    this@TelecomIncomingCallActivity,
                    CallActionPayload(if (muted) "unmute_call" else "mute_call", callId, SOURCE_ACTIVITY),
                )
            }
            // Toggles between speaker and earpiece. Any route other than "speaker", such as
            // "earpiece" or "bluetooth", switches to speaker.
            onSpeaker = {
                TelecomCallRegistry.connectionFor(callId)?.let { it.selectRoute(if (it.currentRoute == "speaker") "earpiece" else "speaker") }
            }
            // The camera needs the unlocked app.
            onVideo = {
                unlockThen {
                    IncomingCallCoordinator.publishAction(this@TelecomIncomingCallActivity, CallActionPayload("open_call", callId, SOURCE_UNLOCK))
                    finish()
                }
            }
        }
        setContentView(view)
        val filter = IntentFilter("ru.talrilin.messenger.calling.TELECOM_CALL_STATE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare whether it is exported; not exported
            // means other apps cannot send it this broadcast.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        // Set before bind so the static updates can reach this screen, even though bind may still
        // finish it.
        current = WeakReference(this)
        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so getIntent returns the call from the latest launch.
        setIntent(intent)
        bind(intent)
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
        scope.cancel()
        // Cleared only while it still points here, so a newer instance's reference outlives this
        // one's destruction.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    /**
     * A call Telecom no longer holds closes the screen.
     */
    private fun bind(intent: Intent) {
        val record = intent.extras?.let(TelecomCallRegistry::fromExtras)
        // Missing or unreadable extras also close the screen.
        if (record == null || !TelecomCallRegistry.hasTelecomCall(record.callId)) {
            finish()
            return
        }
        callId = record.callId
        view.setCaller(record.callerName)
        view.muted = BackgroundCallHost.isMuted(callId)
        view.setRoute(TelecomCallRegistry.connectionFor(callId)?.currentRoute.orEmpty())
        // A call that is still ringing shows the answer buttons; a call that is no longer incoming
        // goes straight to the in-call view.
        if (TelecomCallRegistry.hasIncomingTelecomCall(callId)) {
            answered = false
            view.showIncoming(record.kind == "video")
        } else {
            showAnswered()
        }
        // Cancels any load for a previous call. The callId check after loading drops a bitmap that
        // arrives after bind has moved to another call.
        avatarJob?.cancel()
        if (record.callerAvatarUrl.isNotBlank()) {
            avatarJob = scope.launch {
                val bitmap = CallAvatarLoader.load(
                    NativeCallRuntimeStore.getApiBaseUrl(applicationContext),
                    record.callerAvatarUrl,
                    (112 * resources.displayMetrics.density).toInt(),
                )
                if (bitmap != null && callId == record.callId) view.setAvatar(bitmap)
            }
        }
    }

    private fun showAnswered() {
        answered = true
        view.showAnswered(BackgroundCallHost.enabled(this), BackgroundCallHost.isAudioReady(callId), BackgroundCallHost.audioStartedAt(callId))
    }

    private fun answer() {
        // With background calls on, the call is answered and carried on this screen without
        // opening the app.
        if (BackgroundCallHost.enabled(this)) {
            TelecomCallRegistry.answer(this, callId, SOURCE_ACTIVITY)
            showAnswered()
            return
        }
        if (isDeviceLocked(this)) {
            // Published with the unlock source, which opens the app.
            unlockThen {
                TelecomCallRegistry.answer(this, callId, SOURCE_UNLOCK)
                finish()
            }
            return
        }
        // Telecom's call goes active here; MainActivity then keeps the answered call for JS and
        // publishes the answer again as it does for every call action it is opened with.
        TelecomCallRegistry.answer(this, callId, SOURCE_ACTIVITY)
        // Unlike the notification actions, this intent carries its own receive time.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("call_action", "answer_call")
                .putExtra("call_id", callId)
                .putExtra("call_action_source", SOURCE_ACTIVITY)
                .putExtra("call_action_received_at_ms", System.currentTimeMillis()),
        )
        finish()
    }

    private fun unlockThen(block: () -> Unit) {
        if (!isDeviceLocked(this)) {
            block()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The block runs only when the keyguard is dismissed; if the user cancels, nothing
            // runs and this screen stays.
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() = block()
                },
            )
        } else {
            // Before API 26 there is no dismiss callback, so the flag is set and the block runs at
            // once.
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            block()
        }
    }

    companion object {
        private const val SOURCE_ACTIVITY = "android_telecom_activity"
        private const val SOURCE_UNLOCK = "android_telecom_unlock"

        /**
         * Written on the main thread and read by the static update methods, which switch to the UI
         * thread before touching the view.
         */
        @Volatile
        private var current: WeakReference<TelecomIncomingCallActivity>? = null

        /**
         * Null when no screen exists, when it shows another call or when it is finishing, so
         * updates for a stale screen are dropped.
         */
        private fun showing(callId: String): TelecomIncomingCallActivity? =
            current?.get()?.takeIf { it.callId == callId && !it.isFinishing }

        fun updateAudioRoute(callId: String, route: String) {
            showing(callId)?.let { activity -> activity.runOnUiThread { activity.view.setRoute(route) } }
        }

        fun updateRuntimeState(callId: String, muted: Boolean, ready: Boolean) {
            showing(callId)?.let { activity ->
                activity.runOnUiThread {
                    activity.view.muted = muted
                    // A ringing screen only takes the new mute state. After answering, the
                    // controls are redrawn with background calls passed as on.
                    if (activity.answered) activity.view.showAnswered(true, ready, BackgroundCallHost.audioStartedAt(callId))
                }
            }
        }
    }
}
