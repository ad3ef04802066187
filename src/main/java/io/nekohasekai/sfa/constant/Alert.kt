package io.nekohasekai.sfa.constant

/** The kinds of trouble that BoxService reports to its connections. */
enum class Alert {
    /**
     * Sent when Libbox.startService throws during a start command.
     */
    StartService,
}
