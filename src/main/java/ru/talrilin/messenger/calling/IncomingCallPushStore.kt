/*
 * Holds the most recent incoming call push and forwards it to whichever CallNotificationModule is
 * registered. The push is replayed on each registration until consume clears it.
 */
package ru.talrilin.messenger.calling

object IncomingCallPushStore {
    private var module: CallNotificationModule? = null
    private var pendingPush: IncomingCallPushPayload? = null

    fun registerModule(module: CallNotificationModule) {
        this.module = module
        pendingPush?.let(module::emitIncomingCallPush)
    }

    fun unregisterModule(module: CallNotificationModule) {
        // The identity check stops an older module's unregister from dropping a newer
        // registration.
        if (this.module === module) this.module = null
    }

    fun publish(payload: IncomingCallPushPayload) {
        pendingPush = payload
        module?.emitIncomingCallPush(payload)
    }

    fun consume(): IncomingCallPushPayload? {
        val value = pendingPush
        pendingPush = null
        return value
    }
}
