package com.daltavo.corekmputils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * The constructor is internal, so outside code obtains an instance only through sdkScope.
 */
public class SdkCloseableScope internal constructor(
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {

    override fun toString(): String = "CoroutineScope(context = $coroutineContext)"

    /**
     * Cancels all child jobs of this scope.
     * The scope itself stays active and can launch new jobs.
     */

    public fun close() {
        // Cancels children but not the scope's own Job, so later launches still run.
        coroutineContext.cancelChildren()
    }
}
