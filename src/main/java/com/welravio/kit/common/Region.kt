/*
 * Region setting with an enable flag and a code, both optional when decoded.
 */
package com.welravio.kit.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Region(@SerialName("enable") val enable: Boolean = false, @SerialName("code") val code: String = "")
