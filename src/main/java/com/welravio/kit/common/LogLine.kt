/*
 * Holds one log message paired with its integer level.
 */
package com.welravio.kit.common

data class LogLine(val level: Int, val message: String)
