package com.daltavo.devicemanagement.internal.controller

/**
 * Base interface for controllers that run background work.
 *
 * The [start] method starts a flow that is executed in background in the SDK scope.
 */
interface SdkController {
    /**
     * Returns immediately; the launched work keeps running after this call.
     */
    fun start()
}
