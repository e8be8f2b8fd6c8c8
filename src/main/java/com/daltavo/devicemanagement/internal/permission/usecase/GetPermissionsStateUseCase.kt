/*
 * Contract for GetPermissionsStateDefaultUseCase; callers invoke it as a function.
 */
package com.daltavo.devicemanagement.internal.permission.usecase

import com.daltavo.devicemanagement.api.permission.PermissionState

interface GetPermissionsStateUseCase {
    operator fun invoke(): List<PermissionState>
}
