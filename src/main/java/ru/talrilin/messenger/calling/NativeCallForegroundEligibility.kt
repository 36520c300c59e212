/*
 * Tracks whether the app may start a call foreground service by watching which activities are
 * resumed and when the user last took an eligible action. Once initialize registers it with the
 * Application, the resume, pause and destroy callbacks keep a weak set of resumed activities.
 * Microphone use is allowed with a resumed activity or with an action in the last ten seconds,
 * while camera requires a resumed activity. Each newly resumed activity or user action bumps a
 * version counter and notifies listeners, so callers waiting for eligibility can retry.
 */
package ru.talrilin.messenger.calling

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

object NativeCallForegroundEligibility : Application.ActivityLifecycleCallbacks {
    private const val USER_ACTION_WINDOW_MS = 10_000L

    /**
     * Weak keys avoid holding on to activities. WeakHashMap isn't thread-safe, so every access
     * synchronizes on the set.
     */
    private val resumedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private val retrySignalCounter = AtomicLong(0L)
    private val retrySignalListeners = CopyOnWriteArraySet<(Long) -> Unit>()
    @Volatile
    private var initialized = false
    @Volatile
    private var lastUserActionElapsedMs = 0L
    @Volatile
    private var lastUserActionSource: String = ""

    /**
     * The check is repeated under the lock so the callbacks are registered only once; until this
     * is called, no activity is tracked.
     */
    fun initialize(application: Application) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            application.registerActivityLifecycleCallbacks(this)
            initialized = true
        }
    }

    /**
     * Source and time are written before the signal, so listeners that re-check eligibility see
     * the new action.
     */
    fun markEligibleUserAction(source: String) {
        lastUserActionSource = source.trim()
        lastUserActionElapsedMs = SystemClock.elapsedRealtime()
        publishRetrySignal()
    }

    fun retrySignalVersion(): Long = retrySignalCounter.get()

    fun addRetrySignalListener(listener: (Long) -> Unit) {
        retrySignalListeners += listener
    }

    fun removeRetrySignalListener(listener: (Long) -> Unit) {
        retrySignalListeners -= listener
    }

    fun canStartMicrophoneForegroundService(): Boolean =
        hasResumedActivity() || hasRecentEligibleUserAction()

    fun canAddCameraForegroundServiceType(): Boolean =
        hasResumedActivity()

    fun eligibilitySource(): String = when {
        hasResumedActivity() -> "resumed_activity"
        hasRecentEligibleUserAction() -> lastUserActionSource.ifBlank { "recent_user_action" }
        else -> "none"
    }

    private fun hasResumedActivity(): Boolean = synchronized(resumedActivities) {
        resumedActivities.isNotEmpty()
    }

    private fun hasRecentEligibleUserAction(): Boolean {
        // Zero means no action was recorded. Example: an action at 5000 ms elapsed is still
        // eligible at 15000 ms but not at 15001 ms.
        val lastActionAt = lastUserActionElapsedMs
        return lastActionAt > 0L &&
            SystemClock.elapsedRealtime() - lastActionAt <= USER_ACTION_WINDOW_MS
    }

    override fun onActivityResumed(activity: Activity) {
        val added = synchronized(resumedActivities) {
            resumedActivities.add(activity)
        }
        // Resuming an activity that is already in the set sends no signal.
        if (added) {
            publishRetrySignal()
        }
    }

    private fun publishRetrySignal() {
        val version = retrySignalCounter.incrementAndGet()
        // Listener exceptions are swallowed, so one failing listener does not stop the rest.
        retrySignalListeners.forEach { listener ->
            runCatching { listener(version) }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(resumedActivities) {
            resumedActivities.remove(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(resumedActivities) {
            resumedActivities.remove(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
