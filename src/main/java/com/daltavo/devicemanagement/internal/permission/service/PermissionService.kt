package com.daltavo.devicemanagement.internal.permission.service

/**
 * Tells whether this Android version makes the app ask for one kind of permission.
 */
interface PermissionService {
    fun needPermission(): Boolean
}
