/*
 * Lists transport modes, where each @SerialName sets the camel-case string used for that constant
 * in serialized JSON.
 */
package com.welravio.kit.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Protocol {
    @SerialName("auto") AUTO,
    @SerialName("udpTunnel") UDP_TUNNEL,
    @SerialName("udpFast") UDP_FAST,
    @SerialName("udpStable") UDP_STABLE,
    @SerialName("tcpFast") TCP_FAST,
    @SerialName("tcpStable") TCP_STABLE;
}
