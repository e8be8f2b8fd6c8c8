package com.daltavo.corekmputils.coroutine

/**
 * SDK scope sets default dispatcher [Dispatchers.Default] and is CloseableScope.
 * use it when you want to launch some job out of viewModelScope.
 * If you close this scope all working jobs will be cancelled.
 * */
public val sdkScope: SdkCloseableScope
    get() = getSdkScope()
