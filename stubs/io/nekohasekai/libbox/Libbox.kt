// Stand-in for the native libbox binding, which can't be had here; an app gets the real binding.
// It keeps the user info and the provider's lines as files under basePath, and its engine connects
// nowhere: what the network and the provider would bring is handed in by the hand* calls below.
package io.nekohasekai.libbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.Locale

/** What a command client of one type is handed by the engine's command server. */
interface CommandClientHandler {
    fun writeServiceStatus(message: ServiceStatusMessage)
    fun clearLogs()
    fun writeLogs(messageList: List<LogEntry>)
    fun writeStatus(message: StatusMessage)
}

object Libbox {
    const val CommandServiceStatus = 0
    const val CommandLog = 1
    const val CommandStatus = 2

    private var options = SetupOptions()
    private var appId = ""

    private var startedAt: Long? = null
    private var latestStatus: ServiceStatusMessage? = null
    private val logs = ArrayDeque<LogEntry>()
    private val clients = LinkedHashMap<CommandClientHandler, Int>()
    private var uplinkTotal = 0L
    private var downlinkTotal = 0L

    fun setup(options: SetupOptions) {
        this.options = options
    }

    fun redirectStderr(path: String) {
        System.setErr(PrintStream(FileOutputStream(path, true), true))
    }

    fun getAppId(): String = appId

    fun setDefaultAppId(id: String) {
        appId = id
    }

    fun setUserInfoJSON(json: String) {
        File(options.basePath, "user_info.json").writeText(json)
    }

    fun getUserInfoJSON(): String = read("user_info.json")

    /** lines.json stands for the provider's answer; there is no server here, so api changes nothing. */
    fun getLinesJSON(api: Boolean): String = read("lines.json")

    private fun read(name: String): String = File(options.basePath, name).takeIf { it.exists() }?.readText() ?: "null"

    /** Stands for the provider's licence server, which is not here: every code is refused. */
    fun activate(code: String): ApiError? = ApiError(6, "no licence for this activation code")

    fun deactivate() {
        val stored = Json.parseToJsonElement(getUserInfoJSON()) as? JsonObject ?: return
        setUserInfoJSON(JsonObject(stored + mapOf("activated" to JsonPrimitive(false), "key" to JsonPrimitive(""))).toString())
    }

    fun getRegionCode(): String = Locale.getDefault().country

    @Synchronized
    fun startService() {
        check(startedAt == null) { "engine already running" }
        startedAt = System.currentTimeMillis()
        uplinkTotal = 0
        downlinkTotal = 0
        handStatus(ServiceStatusMessage(1, null, null))
        handLog(LogEntry(LOG_INFO, "engine started"))
    }

    @Synchronized
    fun stopService() {
        startedAt = null
        handStatus(ServiceStatusMessage(0, null, null))
        handLog(LogEntry(LOG_INFO, "engine stopped"))
    }

    /** The engine's start time in epoch milliseconds, null while it is not running. */
    @Synchronized
    fun startedAt(): Long? = startedAt

    /** Opens a channel of the given Command* type to the command server. */
    @Synchronized
    fun connectCommandClient(command: Int, handler: CommandClientHandler) {
        clients[handler] = command
        when (command) {
            CommandServiceStatus -> latestStatus?.let { handler.writeServiceStatus(it) }
            CommandLog -> {
                handler.clearLogs()
                handler.writeLogs(logs.toList())
            }
        }
    }

    @Synchronized
    fun disconnectCommandClient(handler: CommandClientHandler) {
        clients.remove(handler)
    }

    /** Hands in a service status, as the provider and the network would report it. */
    @Synchronized
    fun handStatus(message: ServiceStatusMessage) {
        latestStatus = message
        clientsOf(CommandServiceStatus).forEach { it.writeServiceStatus(message) }
    }

    @Synchronized
    fun handLog(entry: LogEntry) {
        logs.addLast(entry)
        while (logs.size > options.logMaxLines) logs.removeFirst()
        clientsOf(CommandLog).forEach { it.writeLogs(listOf(entry)) }
    }

    /** Hands in the bytes sent and received since the last count. */
    @Synchronized
    fun handTraffic(uplink: Long, downlink: Long) {
        uplinkTotal += uplink
        downlinkTotal += downlink
        val message = StatusMessage(uplink, downlink, uplinkTotal, downlinkTotal, startedAt != null)
        clientsOf(CommandStatus).forEach { it.writeStatus(message) }
    }

    private fun clientsOf(command: Int) = clients.filterValues { it == command }.keys.toList()

    private const val LOG_INFO = 4
}
