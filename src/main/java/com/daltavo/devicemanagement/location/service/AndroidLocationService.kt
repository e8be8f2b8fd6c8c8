package com.daltavo.devicemanagement.location.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.daltavo.devicemanagement.location.model.LocationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads the location setting from LocationManager; [refresh] publishes it again after the system
 * reports a change.
 */
internal class AndroidLocationService(private val context: Context) : LocationService {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!

    private val state = MutableStateFlow(currentState())

    override val locationStateFlow: StateFlow<LocationState> = state

    override fun isLocationEnabled(): Boolean = locationManager.isLocationEnabled

    /**
     * From Android 12 Bluetooth no longer needs the location permission, so it counts as granted.
     */
    override fun isPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun refresh() {
        state.value = currentState()
    }

    private fun currentState(): LocationState =
        if (isLocationEnabled()) LocationState.Enabled else LocationState.Disabled
}
