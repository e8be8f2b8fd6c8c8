/*
 * Formats each entry with its optional JSON payload and sends it to Napier at the matching level.
 */
package com.daltavo.corekmputils.logger

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object NapierLoggerService : LoggerService {

    /**
     * Installs the debug antilog when the object first initializes.
     */
    init {
        Napier.base(DebugAntilog())
    }

    override fun log(
        info: LogInfo,
    ) {
        // An empty payload adds nothing, which leaves a trailing space; for message hi, {a=1}
        // gives "hi  - {"a":"1"}".
        val jsonPayloadString = if (info.jsonPayLoad.isNotEmpty()) {
            " - ${Json.encodeToString(info.jsonPayLoad)}"
        } else {
            ""
        }
        val message = "${info.message} $jsonPayloadString"
        when (info.level) {
            LogLevel.DEBUG -> Napier.d(message = message, tag = info.tag)
            LogLevel.INFO -> Napier.i(message = message, tag = info.tag)
            LogLevel.WARNING -> Napier.w(message = message, tag = info.tag)
            LogLevel.ERROR -> Napier.e(message = message, tag = info.tag)
        }
    }
}
