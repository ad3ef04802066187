/*
 * Converts a libbox ConnectionInfo into a plain data class that carries its protocol, relay IP and
 * upstream.
 */
package com.welravio.kit.common

import io.nekohasekai.libbox.ConnectionInfo

public data class ConnInfo(
    val protocol: String,
    val relayIP: String,
    val upstream: String
)

public fun ConnectionInfo.toPublicConnInfo(): ConnInfo {
    /**
     * The source property is spelled upStream, unlike this class's upstream.
     */
    return ConnInfo(protocol = this.protocol, relayIP = this.relayIP, upstream = this.upStream)
}
