/*
 * One log entry: level, tag, message and string key-value payload.
 */
package com.daltavo.corekmputils.logger

public data class LogInfo(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val jsonPayLoad: Map<String, String>,
)
