/*
 * Four severity levels, from DEBUG up to ERROR, that entries carry.
 */
package com.daltavo.corekmputils.logger

public enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
