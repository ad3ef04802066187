package com.welravio.kit.common

import io.nekohasekai.sfa.constant.Status as SfaStatus

/**
 * The when is exhaustive with no else, so a new engine status fails compilation here.
 */
internal fun SfaStatus.toPublicStatus(): Status {
    return when (this) {
        SfaStatus.Stopped -> Status.Stopped
        SfaStatus.Starting -> Status.Starting
        SfaStatus.Started -> Status.Started
        SfaStatus.Stopping -> Status.Stopping
    }
}
