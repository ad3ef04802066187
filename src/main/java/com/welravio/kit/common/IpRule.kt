/*
 * Serializable rule with an enable flag and CIDR strings; absent JSON fields default to off and
 * empty.
 */
package com.welravio.kit.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IpRule(
    @SerialName("enable") val enable: Boolean = false,
    @SerialName("ip_cidr") val ipCidr: List<String> = emptyList<String>()
)
