/*
 * Reports permission as needed only below API level S, the exact complement of the Bluetooth
 * check.
 */
package com.daltavo.devicemanagement.permission.service

import android.os.Build
import com.daltavo.devicemanagement.internal.permission.service.PermissionService

internal class LocationPermissionService : PermissionService {

    override fun needPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }
}
