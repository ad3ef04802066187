/*
 * Serializable bundle of region, IP and domain rules; every field has a default, so any may be
 * absent when decoded.
 */
package com.welravio.kit.common

import kotlinx.serialization.Serializable

@Serializable
data class Split(
    val region: Region = Region(),
    val ip: IpRule = IpRule(),
    val domain: DomainRule = DomainRule(),
)
