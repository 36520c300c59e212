package ru.talrilin.messenger.calling

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class TelecomConnectionService : ConnectionService() {
    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        // A null request becomes empty extras, so fromExtras decides whether to fail with ERROR.
        val extras = request?.extras ?: Bundle.EMPTY
        // Outgoing call fields may be nested under EXTRA_OUTGOING_CALL_EXTRAS. If that bundle is
        // absent, the top-level extras are read.
        val record = TelecomCallRegistry.fromExtras(
            extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS) ?: extras,
        )
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))

        // Connections are only created for calls already in the registry. Unknown or cleared calls
        // fail as CANCELED.
        if (!TelecomCallRegistry.hasTelecomCall(record.callId)) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
        }

        val connection = TalrilinTelecomConnection(
            appContext = applicationContext,
            callId = record.callId,
            callerName = record.callerName,
            kind = record.kind,
            incoming = false,
        )
        TelecomCallRegistry.attachConnection(record.callId, connection)
        return connection
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val extras = request?.extras ?: Bundle.EMPTY
        val record = TelecomCallRegistry.fromExtras(extras)
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))

        // An incoming call no longer in the registry is reported to Telecom as answered elsewhere.
        if (!TelecomCallRegistry.hasTelecomCall(record.callId)) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ANSWERED_ELSEWHERE))
        }

        val connection = TalrilinTelecomConnection(
            appContext = applicationContext,
            callId = record.callId,
            callerName = record.callerName,
            kind = record.kind,
        )
        // The registry record is refreshed from the extras Telecom passed back before the
        // connection is attached.
        TelecomCallRegistry.updateIncoming(
            callId = record.callId,
            kind = record.kind,
            callerName = record.callerName,
            source = record.source,
            receivedAtMs = record.receivedAtMs,
        )
        TelecomCallRegistry.attachConnection(record.callId, connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // A missing or blank id clears nothing, but super is still called.
        val callId = request?.extras?.getString("talrilin_call_id")?.trim().orEmpty()
        if (callId.isNotEmpty()) {
            TelecomCallRegistry.clearCall(
                context = applicationContext,
                callId = callId,
                disconnectCauseCode = DisconnectCause.ERROR,
            )
        }
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    override fun onConnectionServiceFocusGained() {
        BackgroundCallHost.focus(applicationContext, true)
    }

    override fun onConnectionServiceFocusLost() {
        BackgroundCallHost.focus(applicationContext, false)
        // Telecom is told focus was released only after the background host has been notified.
        connectionServiceFocusReleased()
    }
}
