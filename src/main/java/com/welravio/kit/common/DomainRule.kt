/*
 * A serializable domain-matching rule with snake_case JSON keys; every field has a default, so
 * absent keys decode as disabled or empty.
 */
package com.welravio.kit.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DomainRule(
    @SerialName("enable") val enable: Boolean = false,
    @SerialName("domain") val domain: List<String> = emptyList(),
    @SerialName("domain_suffix") val domainSuffix: List<String> = emptyList(),
    @SerialName("domain_regex") val domainRegex: List<String> = emptyList()
)
