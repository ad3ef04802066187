/*
 * Opens one libbox command-client channel, chosen by ConnectionType, and forwards each message the
 * engine writes to the matching Handler method; the default Handler methods do nothing. connect()
 * sets connected and then registers with Libbox. disconnect() unregisters, clears the flag and
 * then tells the handler. startedAt asks Libbox only while the flag is set, so before connect and
 * after disconnect it gives null.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.ServiceStatusMessage
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope

/** A channel of one type to the engine's command server, handing what comes to the handler. */
class CommandClient(
    scope: CoroutineScope,
    private val connectionType: ConnectionType,
    private val handler: Handler,
) : CommandClientHandler {
    /**
     * command is the number passed to Libbox.connectCommandClient, and it decides which of the
     * forwarding methods below the engine calls for this client.
     */
    enum class ConnectionType(val command: Int) {
        ServiceStatus(Libbox.CommandServiceStatus),
        Log(Libbox.CommandLog),
        Status(Libbox.CommandStatus),
    }

    interface Handler {
        fun onDisconnected() {}

        fun writeServiceStatus(status: ServiceStatusMessage) {}

        fun clearLogs() {}

        fun appendLogs(message: List<LogEntry>) {}

        fun updateStatus(status: StatusMessage) {}
    }

    @Volatile
    private var connected = false

    fun connect() {
        connected = true
        Libbox.connectCommandClient(connectionType.command, this)
    }

    fun disconnect() {
        Libbox.disconnectCommandClient(this)
        connected = false
        // The handler hears of the disconnect only after libbox has dropped this client, so no
        // message should arrive after onDisconnected.
        handler.onDisconnected()
    }

    /** The engine's start time in epoch milliseconds, null when not connected. */
    fun startedAt(): Long? = if (connected) Libbox.startedAt() else null

    override fun writeServiceStatus(message: ServiceStatusMessage) = handler.writeServiceStatus(message)

    override fun clearLogs() = handler.clearLogs()

    override fun writeLogs(messageList: List<LogEntry>) = handler.appendLogs(messageList)

    override fun writeStatus(message: StatusMessage) = handler.updateStatus(message)
}
