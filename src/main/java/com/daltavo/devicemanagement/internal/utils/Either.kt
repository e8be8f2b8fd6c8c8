package com.daltavo.devicemanagement.internal.utils

/**
 * A value of type [S] or an error of type [E].
 */
sealed class Either<out S, out E> {
    data class Success<out S>(val value: S) : Either<S, Nothing>()
}
