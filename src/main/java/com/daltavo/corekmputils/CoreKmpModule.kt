package com.daltavo.corekmputils

import com.daltavo.corekmputils.logger.DisableLoggerService
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.NapierLoggerService
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Core kmp module introduced LoggerService.
 *
 * @param enableLog if true, logs are sent to the console.
 *
 * if false, LoggerService is disabled and will not send any log.
 * */
public fun coreKmpModule(enableLog: Boolean): Module = module {
    // The flag is captured when the module is built. Both branches return shared objects, so every
    // Koin application gets the same logger instance.
    single<LoggerService> {
        if (enableLog) {
            NapierLoggerService
        } else {
            DisableLoggerService
        }
    } bind LoggerService::class
}
