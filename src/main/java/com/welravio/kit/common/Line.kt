package com.welravio.kit.common

import kotlinx.serialization.Serializable

/**
 * One line of the provider's list; isDefault is nullable because the provider may leave it out.
 */
@Serializable
data class Line(
    val id: Int = 0,
    val isDefault: Boolean? = null,
    val hasUpstream: Boolean = false,
    val hasRelay: Boolean = false,
)
