/*
 * Resolves the LoggerService from a Koin application's root scope, and throws
 * IllegalStateException with a message when the application is null.
 */
package com.daltavo.corekmputils

import com.daltavo.corekmputils.logger.LoggerService
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi

private const val EXCEPTION_MSG = "CoreKmpModule not included."

internal fun KoinApplication?.getKoinOrThrow(msg: String = ""): Koin =
    this?.koin ?: throw IllegalStateException(msg)

/**
 * Looks up by class only, with no qualifier or parameters.
 */
@OptIn(KoinInternalApi::class)
internal fun KoinApplication?.resolveLoggerService(): LoggerService =
    getKoinOrThrow(EXCEPTION_MSG).scopeRegistry.rootScope.get(
        clazz = LoggerService::class,
        qualifier = null,
        parameters = null,
    )
