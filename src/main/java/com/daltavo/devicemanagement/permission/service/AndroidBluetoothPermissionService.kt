/*
 * Reports a runtime permission as needed only above API level R, that is on Android 12 and later.
 */
package com.daltavo.devicemanagement.permission.service

import android.os.Build
import com.daltavo.devicemanagement.internal.permission.service.PermissionService

internal class AndroidBluetoothPermissionService : PermissionService {

    override fun needPermission(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
    }
}
