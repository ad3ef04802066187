package com.welravio.kit.common

enum class Status(
    val value: Int,
) {
    Stopped(0),
    Starting(1),
    Started(2),
    Stopping(3),
    ;

    companion object {
        /**
         * An unknown value falls back to Stopped rather than throwing.
         */
        fun fromValue(value: Int): Status = entries.firstOrNull { it.value == value } ?: Stopped
    }
}
