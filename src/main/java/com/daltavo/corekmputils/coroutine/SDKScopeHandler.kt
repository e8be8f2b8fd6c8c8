package com.daltavo.corekmputils.coroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Created on first use and then kept. close() only cancels children, so this one instance stays
 * reusable.
 */
private var scope: SdkCloseableScope? = null

/**
 * SDK scope sets default dispatcher [Dispatchers.Default] and is CloseableScope.
 * use it when you want to launch some job out of viewModelScope.
 * If you close this scope all working jobs with SDK scope will be cancelled.
 *
 * This is internal api, class should not be used in apps and sdks.
 * */
@Synchronized
internal fun getSdkScope(): SdkCloseableScope =
    scope ?: SdkCloseableScope(Dispatchers.Default + SupervisorJob()).also {
        scope = it
    }
