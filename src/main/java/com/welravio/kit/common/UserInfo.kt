/*
 * Keeps user settings as a serializable record and moves them through Libbox as JSON: saving
 * writes every field, defaults included, and loading returns null for blank, "null" or undecodable
 * text instead of throwing.
 */
package com.welravio.kit.common

import io.nekohasekai.libbox.Libbox
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UserInfo(
    val key: String = "",
    val line: Int = 0,
    val hasUpstream: Boolean = false,
    val hasRelay: Boolean = false,
    val location: Int = 0,
    val protocolType: Protocol = Protocol.AUTO,
    val splitInfo: Split = Split(),
    val systemProxy: Boolean = false,
    val lastProtocol: String = "",
    val activated: Boolean = false,
    val providerUrl: String? = null,
) {
    fun toJsonString(): String = json.encodeToString(this)

    fun saveToLibbox() {
        Libbox.setUserInfoJSON(toJsonString())
    }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
            // An unknown enum name, such as an unrecognized protocolType, or a null in a
            // non-nullable field decodes to that field's default instead of failing.
            coerceInputValues = true
        }

        fun fromJsonString(raw: String): UserInfo? {
            val normalized = raw.trim()
            if (normalized.isEmpty() || normalized == "null") {
                return null
            }
            // Malformed JSON or mismatched types are caught here and turned into null.
            return runCatching { json.decodeFromString<UserInfo>(normalized) }.getOrNull()
        }

        fun loadFromLibbox(): UserInfo? {
            val raw = Libbox.getUserInfoJSON()?.trim()
            if (raw.isNullOrEmpty()) {
                return null
            }
            return fromJsonString(raw)
        }
    }
}
