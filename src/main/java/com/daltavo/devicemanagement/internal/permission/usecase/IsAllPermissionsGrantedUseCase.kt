/*
 * Contract for IsAllPermissionsGrantedDefaultUseCase; the operator lets callers invoke it
 * directly.
 */
package com.daltavo.devicemanagement.internal.permission.usecase

interface IsAllPermissionsGrantedUseCase {
    operator fun invoke(): Boolean
}
