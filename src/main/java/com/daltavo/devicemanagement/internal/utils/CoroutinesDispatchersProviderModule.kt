/*
 * Hands out the shared kotlinx dispatcher objects. No pool is created, so every injection of one
 * kind gets the same dispatcher.
 */
package com.daltavo.devicemanagement.internal.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Providers of the dispatchers named DISPATCHERS_MAIN, _DEFAULT and _IO.
 */
class CoroutinesDispatchersProviderModule {
    fun provideMainDispatcher(): MainCoroutineDispatcher = Dispatchers.Main

    fun provideDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

    fun provideIODispatcher(): CoroutineDispatcher = Dispatchers.IO
}
