/*
 * Logger that accepts every entry and discards it, writing nothing.
 */
package com.daltavo.corekmputils.logger

internal object DisableLoggerService : LoggerService {
    override fun log(info: LogInfo) {
        // just ignore logs
    }
}
