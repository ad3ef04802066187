// Stand-in for the value types of the native libbox binding, which can't be had here; an app gets the
// real binding.
package io.nekohasekai.libbox

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
}

class ApiError(val code: Long, val message: String)

class ConnectionInfo(val protocol: String, val relayIP: String, val upStream: String)

class ServiceStatusMessage(val status: Int, val connInfo: ConnectionInfo?, val apiError: ApiError?)

class StatusMessage(
    val uplink: Long,
    val downlink: Long,
    val uplinkTotal: Long,
    val downlinkTotal: Long,
    val trafficAvailable: Boolean,
)

class LogEntry(val level: Int, val message: String)
