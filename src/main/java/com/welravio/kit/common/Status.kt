/*
 * Public lifecycle states with integer codes, plus a one-to-one mapping from the bundled SFA
 * status enum onto them.
 */
package com.welravio.kit.common

import io.nekohasekai.sfa.constant.Status as SfaStatus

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
         * Any unmatched code, such as 7, falls back to Stopped instead of throwing.
         */
        fun fromValue(value: Int): Status = entries.firstOrNull { it.value == value } ?: Stopped
    }
}

internal fun SfaStatus.toPublicStatus(): Status {
    return when (this) {
        SfaStatus.Stopped -> Status.Stopped
        SfaStatus.Starting -> Status.Starting
        SfaStatus.Started -> Status.Started
        SfaStatus.Stopping -> Status.Stopping
    }
}
