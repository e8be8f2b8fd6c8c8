package com.daltavo.corekmputils.logger

/**
 * LoggerService extension fun, use this when your message and tag is simple and do not want to create [LogInfo] class
 * as parameter.
 * example:
 *
 *[logger.debug("some tag","some message")]
 *
 * for overloaded fun use complete constructor of [LogInfo].
 * */
public fun LoggerService.debug(tag: String, message: String, jsonPayLoad: Map<String, String> = emptyMap()): Unit =
    log(
        LogInfo(
            level = LogLevel.DEBUG,
            tag = tag,
            message = message,
            jsonPayLoad = jsonPayLoad,
        ),
    )

/**
 * LoggerService extension fun, use this when your message and tag is simple and do not want to create [LogInfo] class
 * as parameter.
 * example:
 *
 *[logger.error("some tag","some message")]
 *
 * for overloaded fun use complete constructor of [LogInfo].
 * */
public fun LoggerService.error(tag: String, message: String, jsonPayLoad: Map<String, String> = emptyMap()) {
    // All four helpers build a LogInfo with their fixed level and pass it to log unchanged. The
    // default empty jsonPayLoad makes NapierLoggerService print only the message followed by a
    // trailing space.
    log(
        LogInfo(
            level = LogLevel.ERROR,
            tag = tag,
            message = message,
            jsonPayLoad = jsonPayLoad,
        ),
    )
}

/**
 * LoggerService extension fun, use this when your message and tag is simple and do not want to create [LogInfo] class
 * as parameter.
 * example:
 *
 *[logger.warning("some tag","some message")]
 *
 * for overloaded fun use complete constructor of [LogInfo].
 * */

public fun LoggerService.warning(tag: String, message: String, jsonPayLoad: Map<String, String> = emptyMap()): Unit =
    log(
        LogInfo(
            level = LogLevel.WARNING,
            tag = tag,
            message = message,
            jsonPayLoad = jsonPayLoad,
        ),
    )

/**
 * LoggerService extension fun, use this when your message and tag is simple and do not want to create [LogInfo] class
 * as parameter.
 * example:
 *
 *[logger.info("some tag","some message")]
 *
 * for overloaded fun use complete constructor of [LogInfo].
 * */
public fun LoggerService.info(tag: String, message: String, jsonPayLoad: Map<String, String> = emptyMap()): Unit =
    log(LogInfo(level = LogLevel.INFO, tag = tag, message = message, jsonPayLoad = jsonPayLoad))
