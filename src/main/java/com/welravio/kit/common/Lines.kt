/*
 * Builds Lines from a JSON object holding a "lines" array, read either from a passed string or,
 * through loadFromLibbox, from Libbox.getLinesJSON and then fromJsonString.
 */
package com.welravio.kit.common

import io.nekohasekai.libbox.Libbox
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Lines(@SerialName("lines") val lines: List<Line> = emptyList()) {
    companion object {
        /**
         * Unknown keys are skipped, so extra fields in the JSON don't fail decoding.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
        fun fromJsonString(raw: String): Lines {
            val normalized = raw.trim()
            // A blank string or a literal JSON null gives an empty Lines instead of a decode error.
            if (normalized.isEmpty() || normalized == "null") return Lines()
            return json.decodeFromString(serializer(),  normalized)
        }
        fun loadFromLibbox(api: Boolean): Lines{
            // A null from Libbox becomes an empty string, which decodes to an empty Lines.
            val linesJSON = Libbox.getLinesJSON(api)?.trim().orEmpty()
            return fromJsonString(linesJSON)
        }
    }
}
