/*
 * Defines one internal constant naming the dashboard app for this package.
 */
package com.daltavo.devicemanagement.internal.deviceaction

internal const val DASHBOARD_APP_NAME = "BOLOS"
