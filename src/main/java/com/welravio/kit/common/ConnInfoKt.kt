@file:JvmName("ConnInfoKt")

package com.welravio.kit.common

import io.nekohasekai.libbox.ConnectionInfo

public fun ConnectionInfo.toPublicConnInfo(): ConnInfo {
    // The libbox field is spelled upStream; it maps onto upstream here, so a rename on either side
    // breaks only this line.
    return ConnInfo(protocol = this.protocol, relayIP = this.relayIP, upstream = this.upStream)
}
