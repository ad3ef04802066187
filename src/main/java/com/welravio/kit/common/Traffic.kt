/*
 * Traffic snapshot holding tx and rx values, their totals, and an availability flag.
 */
package com.welravio.kit.common

data class Traffic(
    val tx: Long,
    val rx: Long,
    val txTotal: Long,
    val rxTotal: Long,
    val available: Boolean,
)
