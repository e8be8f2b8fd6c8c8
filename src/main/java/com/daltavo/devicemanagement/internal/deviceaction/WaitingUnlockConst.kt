package com.daltavo.devicemanagement.internal.deviceaction

/**
 * Upper bound on retries while waiting for the unlock.
 */
internal const val MAX_RETRY: Int = 30
