/*
 * Converts libbox log entries and status messages into the kit's public LogLine and Traffic types
 * by copying fields across.
 */
package com.welravio.kit.common

import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.StatusMessage

internal fun LogEntry.toPublicLogLine(): LogLine {
    return LogLine(level = level, message = message)
}

/**
 * Uplink becomes tx and downlink becomes rx, for both the current and total figures.
 */
internal fun StatusMessage.toPublicTraffic(): Traffic {
    return Traffic(
        tx = uplink,
        rx = downlink,
        txTotal = uplinkTotal,
        rxTotal = downlinkTotal,
        available = trafficAvailable,
    )
}
