package com.welravio.kit.common

/**
 * Plain value copy of a libbox connection, so callers need not depend on libbox types.
 */
public data class ConnInfo(
    val protocol: String,
    val relayIP: String,
    val upstream: String
)
