/*
 * Contract for a sink that receives each log entry as LogInfo.
 */
package com.daltavo.corekmputils.logger

public interface LoggerService {

    public fun log(
        info: LogInfo,
    )
}
