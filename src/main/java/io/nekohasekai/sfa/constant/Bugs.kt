package io.nekohasekai.sfa.constant

object Bugs {
    /** Handed to libbox at setup. */
    const val fixAndroidStack = true
}
