/*
 * Wraps a background VPN service and its libbox settings behind one process-wide object that
 * exposes everything as StateFlows. `init` in the companion stores the application context and
 * sets up libbox before the lazy `instance` is built. The instance binds a service connection, and
 * its `onServiceStatusChanged` callback connects or disconnects up to three command clients:
 * service status, plus log and traffic streams when subscribed. Service status messages and
 * lifecycle changes both feed `publishStatus`, which derives the public status. User info and
 * lines are read from and saved through libbox, and the info is republished after every change.
 */
package com.welravio.kit

import android.app.Activity
import android.content.Context
import android.net.VpnService

import com.welravio.kit.common.WelraVioError
import com.welravio.kit.common.ConnInfo
import com.welravio.kit.common.Line
import com.welravio.kit.common.Lines
import com.welravio.kit.common.LogLine
import com.welravio.kit.common.Protocol
import com.welravio.kit.common.Split
import com.welravio.kit.common.Status
import com.welravio.kit.common.Traffic
import com.welravio.kit.common.UserInfo
import com.welravio.kit.common.setupLibbox
import com.welravio.kit.common.toPublicConnInfo
import com.welravio.kit.common.toPublicLogLine
import com.welravio.kit.common.toPublicStatus
import com.welravio.kit.common.toPublicTraffic

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.ServiceStatusMessage
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status as SfaStatus
import io.nekohasekai.sfa.utils.CommandClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VpnClient private constructor(
    private val appContext: Context,
) : CommandClient.Handler, ServiceConnection.Callback {
    /**
     * Uses a SupervisorJob so one failed child coroutine does not cancel the others. The property
     * is lazy, but the command clients below read it during construction, so it is always created
     * with the object.
     */
    private val appScope by lazy { CoroutineScope(SupervisorJob()) }

    /**
     * Only `publishStatus` writes `_state`. The other flows are written directly by the callbacks
     * and methods below.
     */
    private val _state = MutableStateFlow(Status.Stopped)
    private val _errorFlow = MutableStateFlow<WelraVioError?>(null)
    private val _connInfoFlow = MutableStateFlow<ConnInfo?>(null)
    private val _logFlow = MutableStateFlow<List<LogLine>>(emptyList())
    private val _trafficFlow = MutableStateFlow<Traffic?>(null)
    private val _userInfoFlow = MutableStateFlow<UserInfo?>(null)
    private val _linesFlow = MutableStateFlow<List<Line>>(emptyList())
    private val _startedAtFlow = MutableStateFlow<Long?>(null)

    /**
     * These flags record whether this class has connected each client, so repeated connect or
     * disconnect calls become no-ops. The log and traffic flags are also reset by their handlers'
     * `onDisconnected`.
     */
    private var connectionActive = false
    private var commandClientActive = false
    private var logCommandClientActive = false
    private var trafficCommandClientActive = false
    /**
     * Caller interest in logs and traffic outlives a service restart, so
     * `onServiceStatusChanged(Started)` reconnects those streams from these flags.
     */
    private var logsSubscribed = false
    private var trafficSubscribed = false
    /**
     * These are the two inputs of `publishStatus`. `latestServiceStatus` holds the raw integer
     * from the last `writeServiceStatus` message, compared against the companion constants.
     */
    private var latestSfaStatus = SfaStatus.Stopped
    private var latestServiceStatus = 0

    val statusFlow: StateFlow<Status> = _state.asStateFlow()
    val errorFlow: StateFlow<WelraVioError?> = _errorFlow.asStateFlow()
    val connInfoFlow: StateFlow<ConnInfo?> = _connInfoFlow.asStateFlow()
    val logFlow: StateFlow<List<LogLine>> = _logFlow.asStateFlow()
    val trafficFlow: StateFlow<Traffic?> = _trafficFlow.asStateFlow()
    val userInfo: StateFlow<UserInfo?> = _userInfoFlow.asStateFlow()
    val lines: StateFlow<List<Line>> = _linesFlow.asStateFlow()
    val startedAtFlow: StateFlow<Long?> = _startedAtFlow.asStateFlow()

    val currentStatus: Status
        get() = _state.value

    /**
     * This property mirrors `_startedAtFlow`, and `updateStartedAt` is the only writer of both.
     */
    var startedAt: Long? = null
        private set

    /**
     * Handles the log stream. Entries accumulate in `_logFlow` until a `clearLogs` call, and
     * unsubscribing leaves them in place.
     */
    private val logHandler = object : CommandClient.Handler {
        override fun onDisconnected() {
            logCommandClientActive = false
        }

        override fun clearLogs() {
            _logFlow.value = emptyList()
        }

        override fun appendLogs(message: List<LogEntry>) {
            // Builds a new list on each batch so the StateFlow sees a changed value. For example,
            // 3 stored lines plus a batch of 2 publish a list of 5.
            _logFlow.value = _logFlow.value + message.map { it.toPublicLogLine() }
        }
    }

    /**
     * Handles the traffic stream. Each status message replaces the previous `Traffic` value rather
     * than accumulating.
     */
    private val trafficHandler = object : CommandClient.Handler {
        override fun onDisconnected() {
            trafficCommandClientActive = false
        }

        override fun updateStatus(status: StatusMessage) {
            _trafficFlow.value = status.toPublicTraffic()
        }
    }

    /**
     * All three clients run in `appScope`. This object is the handler for the service-status
     * client, so its `writeServiceStatus` and `clearLogs` overrides receive that client's
     * messages.
     */
    private val commandClient = CommandClient(appScope, CommandClient.ConnectionType.ServiceStatus, this)
    private val logCommandClient = CommandClient(appScope, CommandClient.ConnectionType.Log, logHandler)
    private val trafficCommandClient = CommandClient(appScope, CommandClient.ConnectionType.Status, trafficHandler)
    /**
     * Reports the service lifecycle back through `onServiceStatusChanged`.
     */
    private val connection = ServiceConnection(appContext, this)

    /**
     * Publishes lines loaded synchronously with `false` first, so `lines` is not empty at start.
     * It then reloads with `true` on IO, reads user info, refreshes the region code on IO and
     * binds the status channel so `statusFlow` reflects the running service.
     */
    init {
        _linesFlow.value = Lines.loadFromLibbox(false).lines
        refreshLines()
        refreshUserInfo()
        appScope.launch(Dispatchers.IO) {
            updateRegionCode()
        }
        connectStatusChannelIfNeeded()
    }

    /**
     * Each message replaces `connInfo`, including with null, and a fatal status code stops the
     * service on an IO coroutine. An API error only sets `errorFlow`; it is cleared by
     * `clearError`, not by later messages.
     */
    override fun writeServiceStatus(status: ServiceStatusMessage) {
        latestServiceStatus = status.status
        if (status.status == SERVICE_STATUS_FATAL) {
            appScope.launch(Dispatchers.IO) { stop() }
        }
        _connInfoFlow.value = status.connInfo?.toPublicConnInfo()
        status.apiError?.let { error ->
            _errorFlow.value = WelraVioError.fromApiError(error)
        }
        publishStatus()
    }

    /**
     * On Started, connects the main client, reconnects any subscribed streams and reads the start
     * time. On Stopped, tears all clients down; that also clears `connInfo`, along with traffic
     * and start time. Any other status only republishes.
     */
    override fun onServiceStatusChanged(status: SfaStatus) {
        latestSfaStatus = status
        when (status) {
            SfaStatus.Started -> {
                connectCommandClientIfNeeded()
                if (logsSubscribed) {
                    connectLogCommandClientIfNeeded()
                }
                if (trafficSubscribed) {
                    connectTrafficCommandClientIfNeeded()
                }
                updateStartedAt(commandClient.startedAt())
            }
            SfaStatus.Stopped -> {
                disconnectCommandClientIfNeeded()
                disconnectLogCommandClientIfNeeded()
                disconnectTrafficCommandClientIfNeeded()
                _trafficFlow.value = null
                updateStartedAt(null)
            }
            else -> {}
        }
        publishStatus()
    }

    private fun updateStartedAt(value: Long?) {
        startedAt = value
        _startedAtFlow.value = value
    }

    override fun onServiceAlert(type: Alert, message: String?) {
    }

    suspend fun activate(key: String): WelraVioError? {
        // Strips surrounding whitespace and every dash, so " AB-CD-12 " becomes "ABCD12". A key
        // made only of dashes or spaces ends up empty and is rejected before libbox is called.
        val normalizedKey = key.trim().replace("-", "")
        if (normalizedKey.isEmpty()) {
            return WelraVioError.NoActivationCode("activation code is empty")
        }

        val error = Libbox.activate(normalizedKey)
        if (error != null) {
            return WelraVioError.fromApiError(error)
        }

        // When the stored line id is 0, picks the first cached line flagged default and saves it
        // with that line's upstream and relay flags. If no line is flagged default, the info is
        // left unchanged.
        refreshUserInfo()?.let { current ->
            if (current.line == 0) {
                getCachedLines().firstOrNull { it.isDefault == true }?.let { defaultLine ->
                    saveAndPublishUserInfo(
                        current.copy(
                            line = defaultLine.id,
                            hasUpstream = defaultLine.hasUpstream,
                            hasRelay = defaultLine.hasRelay,
                        ),
                    )
                }
            }
        }
        // Reloads from libbox so `userInfo` reflects whatever was saved above.
        refreshUserInfo()
        return null
    }

    suspend fun deactivate() {
        Libbox.deactivate()
        refreshUserInfo()
    }

    suspend fun start(): WelraVioError? {
        // `prepare` returns an intent when the user has not yet granted VPN consent. This method
        // reports an error instead of launching that intent, so the caller must obtain consent
        // first.
        val intent = VpnService.prepare(appContext)
        if (intent != null) {
            return WelraVioError.ConnectError(
                Throwable("vpn permission is required, request VpnService.prepare() approval first"),
            )
        }

        // Binds the status channel before starting so the lifecycle transitions of this start are
        // observed.
        connectStatusChannelIfNeeded()
        BoxService.start()
        return null
    }

    suspend fun stop() {
        BoxService.stop()
    }

    fun clearError() {
        _errorFlow.value = null
    }

    /**
     * Republishes because Started requires connection info, so a running service drops back to
     * Starting here.
     */
    fun clearConnInfo() {
        _connInfoFlow.value = null
        publishStatus()
    }

    fun subscribeLogs() {
        // The flag is set before connecting because the connect helper returns early while it is
        // false.
        logsSubscribed = true
        connectLogCommandClientIfNeeded()
    }

    fun unsubscribeLogs() {
        logsSubscribed = false
        disconnectLogCommandClientIfNeeded()
    }

    /**
     * The service-status client can also clear logs, and it empties the same flow as `logHandler`.
     */
    override fun clearLogs() {
        _logFlow.value = emptyList()
    }

    fun subscribeTraffic() {
        trafficSubscribed = true
        connectTrafficCommandClientIfNeeded()
    }

    fun unsubscribeTraffic() {
        trafficSubscribed = false
        disconnectTrafficCommandClientIfNeeded()
    }

    fun clearTraffic() {
        _trafficFlow.value = null
    }

    fun refreshLines() {
        appScope.launch(Dispatchers.IO) {
            // Overwrites `lines` from an IO coroutine, so readers may briefly see the previous
            // list.
            _linesFlow.value = Lines.loadFromLibbox(true).lines
        }
    }

    suspend fun getUserInfo(): UserInfo? {
        return refreshUserInfo()
    }

    suspend fun updateProtocolType(protocol: Protocol) {
        // Reloads the stored info first so the edit applies to the latest state. When nothing is
        // stored, the update is skipped.
        val current = refreshUserInfo() ?: return
        saveAndPublishUserInfo(current.copy(protocolType = protocol))
    }

    suspend fun updateSplitInfo(splitInfo: Split) {
        val current = refreshUserInfo() ?: return
        saveAndPublishUserInfo(current.copy(splitInfo = splitInfo))
    }

    suspend fun updateLine(lineId: Int?) {
        // A null id, or an id not in the cached lines, leaves user info unchanged.
        val id = lineId ?: return
        val current = refreshUserInfo() ?: return
        getCachedLines().firstOrNull { it.id == id }?.let { line ->
            saveAndPublishUserInfo(
                current.copy(
                    line = line.id,
                    hasUpstream = line.hasUpstream,
                    hasRelay = line.hasRelay,
                ),
            )
        }
    }

    suspend fun updateRegionCode() {
        // Only the region code inside `splitInfo.region` is replaced; the rest of the split
        // settings are kept.
        val code = Libbox.getRegionCode()
        val current = refreshUserInfo() ?: return
        val updatedSplit = current.splitInfo.copy(
            region = current.splitInfo.region.copy(code = code),
        )
        saveAndPublishUserInfo(current.copy(splitInfo = updatedSplit))
    }

    /**
     * Falls back to a synchronous load with `false` when no lines have been published yet, and
     * caches the result in `_linesFlow`.
     */
    private fun getCachedLines(): List<Line> {
        val currentLines = _linesFlow.value
        if (currentLines.isNotEmpty()) {
            return currentLines
        }
        val loadedLines = Lines.loadFromLibbox(false).lines
        _linesFlow.value = loadedLines
        return loadedLines
    }

    /**
     * Publishes the loaded value even when it is null, so `userInfo` can go back to null after
     * deactivation.
     */
    private fun refreshUserInfo(): UserInfo? {
        val info = UserInfo.loadFromLibbox()
        _userInfoFlow.value = info
        return info
    }

    /**
     * Saves before publishing, so a collector that reloads from libbox sees the same value.
     */
    private fun saveAndPublishUserInfo(info: UserInfo) {
        info.saveToLibbox()
        _userInfoFlow.value = info
    }

    private fun connectStatusChannelIfNeeded() {
        if (connectionActive) {
            return
        }

        connection.connect()
        connectionActive = true
        // Seeds `latestSfaStatus` from the connection right away, so the status is correct before
        // the first callback arrives.
        latestSfaStatus = connection.status
        publishStatus()
    }

    private fun connectCommandClientIfNeeded() {
        if (commandClientActive) {
            return
        }

        commandClient.connect()
        commandClientActive = true
    }

    private fun disconnectCommandClientIfNeeded() {
        if (!commandClientActive) {
            return
        }

        commandClient.disconnect()
        commandClientActive = false
        // Clearing `connInfo` keeps `publishStatus` from reporting Started from stale information.
        _connInfoFlow.value = null
    }

    private fun connectLogCommandClientIfNeeded() {
        if (!logsSubscribed || logCommandClientActive) {
            return
        }

        logCommandClient.connect()
        logCommandClientActive = true
    }

    private fun disconnectLogCommandClientIfNeeded() {
        if (!logCommandClientActive) {
            return
        }

        logCommandClient.disconnect()
        logCommandClientActive = false
    }

    private fun connectTrafficCommandClientIfNeeded() {
        if (!trafficSubscribed || trafficCommandClientActive) {
            return
        }

        trafficCommandClient.connect()
        trafficCommandClientActive = true
    }

    private fun disconnectTrafficCommandClientIfNeeded() {
        if (!trafficCommandClientActive) {
            return
        }

        trafficCommandClient.disconnect()
        trafficCommandClientActive = false
    }

    // A running service counts as started only once it reports started and connection info is known.
    private fun publishStatus() {
        // For example, a service that reports Started with status 2 and non-null connInfo is
        // Started, while status 2 with null connInfo is Starting. Every other lifecycle status
        // maps directly through `toPublicStatus`.
        _state.value = when (latestSfaStatus) {
            SfaStatus.Started -> {
                if (latestServiceStatus == SERVICE_STATUS_STARTED && _connInfoFlow.value != null) {
                    Status.Started
                } else {
                    Status.Starting
                }
            }
            else -> latestSfaStatus.toPublicStatus()
        }
    }

    companion object {
        /**
         * These are the service status codes compared in `writeServiceStatus` and `publishStatus`.
         */
        private const val SERVICE_STATUS_STARTED = 2
        private const val SERVICE_STATUS_FATAL = 4
        private lateinit var _appContext: Context
        private lateinit var _mainActivity: Class<Activity>

        /**
         * Built once on first access, which throws if `init` has not stored a context. Later
         * `init` calls return this same instance.
         */
        val instance: VpnClient by lazy {
            if (!::_appContext.isInitialized) {
                throw IllegalStateException("必须先调用 VpnClient.init(context: Context) 方法进行初始化")
            }
            VpnClient(
                _appContext,
            )
        }

        /**
         * Like `instance`, these capture their values on first access. Reading them before `init`
         * fails on the uninitialized lateinit field.
         */
        val application: Context by lazy { _appContext }
        val mainActivity: Class<Activity> by lazy { _mainActivity }

        /**
         * Keeps only the application context. It configures the service-side `Application` and
         * libbox before returning `instance`, because building the instance runs its init block,
         * which already reads lines and user info through libbox.
         */
        fun init(context: Context, mainActivityClass: Class<Activity>) : VpnClient {
            _appContext = context.applicationContext
            _mainActivity = mainActivityClass
            Application.setApplication(_appContext)
            Application.setMainActivityClass(mainActivityClass)
            setupLibbox(_appContext)
            return instance
        }
    }
}
