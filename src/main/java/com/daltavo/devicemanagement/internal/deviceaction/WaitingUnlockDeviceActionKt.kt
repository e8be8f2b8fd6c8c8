package com.daltavo.devicemanagement.internal.deviceaction

/**
 * Upper bound on retries, private to this file.
 */
private const val MAX_RETRY: Int = 30
