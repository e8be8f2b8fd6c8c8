/*
 * Records Koin dependency-injection definitions as annotated top-level properties. Each
 * MetaDefinition names a module tag, the provider function in value, the types its result binds,
 * an optional qualifier and any dependencies as name:type pairs. The properties hold no data,
 * since each getter returns Unit, so the annotations are the whole content and nothing here calls
 * a provider. Entries that share a moduleTagId form one module. Dependency types listed by one
 * entry, such as DeviceSessionRepository and StopDiscoveringDevicesUseCase, are bound by other
 * entries here, which links the core, use-case and controller modules. No call order applies,
 * because the file only declares metadata.
 */
package org.koin.ksp.generated

import org.koin.meta.annotations.MetaDefinition

/**
 * value holds the fully qualified provider function and binds holds the types its result is
 * registered under. qualifier is the name that must be given along with the type to resolve it.
 * All three dispatcher entries share one moduleTagId, so they form one module.
 */
@MetaDefinition(
    moduleTagId = "cju5gj:ComLedgerDevicemanagementInternalUtilsCoroutinesDispatchersProviderModule", 
    value = "com.daltavo.devicemanagement.internal.utils.provideMainDispatcher", 
    binds = ["kotlinx.coroutines.MainCoroutineDispatcher"],
    qualifier = "DISPATCHERS_MAIN",
)
/**
 * The getter returns Unit on each read and has no backing field, so the property exists only to
 * carry the annotation above. Its name joins the bound type, _Q_ and the qualifier. Top-level
 * property names in one package must differ, so a new entry with an already used type needs a
 * different name.
 */
val `_KSP_KotlinxCoroutinesMainCoroutineDispatcher_Q_DISPATCHERS_MAIN`: Unit get() = Unit

/**
 * The default and IO dispatchers both bind kotlinx.coroutines.CoroutineDispatcher, so the
 * qualifiers DISPATCHERS_DEFAULT and DISPATCHERS_IO are the only thing that tells them apart.
 * Without either qualifier, one type would have two unqualified definitions.
 */
@MetaDefinition(
    moduleTagId = "cju5gj:ComLedgerDevicemanagementInternalUtilsCoroutinesDispatchersProviderModule", 
    value = "com.daltavo.devicemanagement.internal.utils.provideDefaultDispatcher", 
    binds = ["kotlinx.coroutines.CoroutineDispatcher"],
    qualifier = "DISPATCHERS_DEFAULT",
)
val `_KSP_KotlinxCoroutinesCoroutineDispatcher_Q_DISPATCHERS_DEFAULT`: Unit get() = Unit

/**
 * Resolving CoroutineDispatcher with DISPATCHERS_IO selects provideIODispatcher. The same type
 * with DISPATCHERS_DEFAULT selects provideDefaultDispatcher from the entry above.
 */
@MetaDefinition(
    moduleTagId = "cju5gj:ComLedgerDevicemanagementInternalUtilsCoroutinesDispatchersProviderModule", 
    value = "com.daltavo.devicemanagement.internal.utils.provideIODispatcher", 
    binds = ["kotlinx.coroutines.CoroutineDispatcher"],
    qualifier = "DISPATCHERS_IO",
)
val `_KSP_KotlinxCoroutinesCoroutineDispatcher_Q_DISPATCHERS_IO`: Unit get() = Unit

/**
 * binds names only one distinct type, LocalConnectedDeviceDataSource, so this provider has a
 * single property. No dependencies are listed for it.
 */
@MetaDefinition(
    moduleTagId = "xzeb0m:ComLedgerDevicemanagementInternalDatasourceDatasourceModule", 
    value = "com.daltavo.devicemanagement.internal.datasource.provideLocalConnectedDeviceDataSource", 
    binds = ["com.daltavo.devicemanagement.internal.datasource.LocalConnectedDeviceDataSource", "com.daltavo.devicemanagement.internal.datasource.LocalConnectedDeviceDataSource"],
)
val `_KSP_ComLedgerDevicemanagementInternalDatasourceLocalConnectedDeviceDataSource`: Unit get() = Unit

/**
 * provideGetPermissionStateUseCase appears in two entries with identical annotations, this one and
 * the next. Each property name carries one bound type: GetPermissionsStateDefaultUseCase here and
 * GetPermissionsStateUseCase below. A change to this provider's binds or value touches both
 * entries.
 */
@MetaDefinition(
    moduleTagId = "vi3nmy:ComLedgerDevicemanagementInternalPermissionDiPermissionUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.permission.di.provideGetPermissionStateUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalPermissionUsecaseGetPermissionsStateDefaultUseCase`: Unit get() = Unit

/**
 * Twin of the entry above, filed under the GetPermissionsStateUseCase name. Its annotation
 * arguments match the entry above word for word.
 */
@MetaDefinition(
    moduleTagId = "vi3nmy:ComLedgerDevicemanagementInternalPermissionDiPermissionUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.permission.di.provideGetPermissionStateUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalPermissionUsecaseGetPermissionsStateUseCase`: Unit get() = Unit

/**
 * The same twin pattern applies to provideIsAllPermissionsGrantedUseCase. There are two distinct
 * bound types, IsAllPermissionsGrantedUseCase and IsAllPermissionsGrantedDefaultUseCase, so there
 * are two properties with the same annotation.
 */
@MetaDefinition(
    moduleTagId = "vi3nmy:ComLedgerDevicemanagementInternalPermissionDiPermissionUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.permission.di.provideIsAllPermissionsGrantedUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalPermissionUsecaseIsAllPermissionsGrantedDefaultUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "vi3nmy:ComLedgerDevicemanagementInternalPermissionDiPermissionUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.permission.di.provideIsAllPermissionsGrantedUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase", "com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalPermissionUsecaseIsAllPermissionsGrantedUseCase`: Unit get() = Unit

/**
 * This entry has one bound type, so it has one property. The provider name,
 * provideNeedToAskBluetoothPermissions, does not match the bound class name, so both are written
 * out in full.
 */
@MetaDefinition(
    moduleTagId = "vi3nmy:ComLedgerDevicemanagementInternalPermissionDiPermissionUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.permission.di.provideNeedToAskBluetoothPermissions", 
    binds = ["com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskBluetoothPermissionUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalPermissionUsecaseNeedToAskBluetoothPermissionUseCase`: Unit get() = Unit

/**
 * This entry binds kotlin.collections.List_Expect under the qualifier SDK_CORE_CONTROLLER, so the
 * controller list is found by qualifier rather than by element type. Its two dependencies,
 * DeviceSessionRepository and SdkEventDispatcher, are bound by SdkCoreModule entries below, which
 * have a different moduleTagId.
 */
@MetaDefinition(
    moduleTagId = "kq9dar:ComLedgerDevicemanagementInternalDiSdkControllerModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideControllers", 
    binds = ["kotlin.collections.List_Expect"],
    qualifier = "SDK_CORE_CONTROLLER",
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository", "eventDispatcher:com.daltavo.devicemanagement.internal.event.SdkEventDispatcher"]
)
val `_KSP_KotlinCollectionsList_Q_SDK_CORE_CONTROLLER`: Unit get() = Unit

/**
 * SdkEventDispatcher is bound with no qualifier and no dependencies. The controllers entry above
 * lists this type as its eventDispatcher dependency.
 */
@MetaDefinition(
    moduleTagId = "nb51xs:ComLedgerDevicemanagementInternalDiSdkCoreModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideEventDispatcher", 
    binds = ["com.daltavo.devicemanagement.internal.event.SdkEventDispatcher"],
)
val `_KSP_ComLedgerDevicemanagementInternalEventSdkEventDispatcher`: Unit get() = Unit

/**
 * DeviceSessionRepository is the dependency listed most often in the file. It appears in the
 * controllers, ConnectToDevice, GetConnectedDevices, DisconnectFromDevice, ExecuteCommand,
 * ExecuteDeviceAction, ObserveConnectedDevices, ObserveDeviceState and SendApdu entries, so a
 * change to its binds reaches each of them.
 */
@MetaDefinition(
    moduleTagId = "nb51xs:ComLedgerDevicemanagementInternalDiSdkCoreModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideDeviceSessionRepository", 
    binds = ["com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository", "com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"],
)
val `_KSP_ComLedgerDevicemanagementInternalDevicesessionDeviceSessionRepository`: Unit get() = Unit

/**
 * Starting discovery depends on StopDiscoveringDevicesUseCase, which
 * provideStopDiscoveringDevicesUseCase binds in the same module. This provider has two properties
 * that differ only in name, one per distinct bound type.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideStartDiscoveringDevicesDefaultUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase", "com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase", "com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase"], 
    dependencies = ["stopDiscoveringDevices:com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase"]
)
val `_KSP_ComLedgerDevicemanagementInternalDiscoveryStartDiscoveringDevicesDefaultUseCase`: Unit get() = Unit

/**
 * Its arguments match the entry above, including the stopDiscoveringDevices dependency. Only the
 * property name differs, and it carries StartDiscoveringDevicesUseCase.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideStartDiscoveringDevicesDefaultUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase", "com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase", "com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase"], 
    dependencies = ["stopDiscoveringDevices:com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase"]
)
val `_KSP_ComLedgerDevicemanagementInternalDiscoveryStartDiscoveringDevicesUseCase`: Unit get() = Unit

/**
 * No dependencies are listed here. This is the type that the start-discovery and connect-to-device
 * entries name as stopDiscoveringDevices.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideStopDiscoveringDevicesUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalDiscoveryStopDiscoveringDevicesUseCase`: Unit get() = Unit

/**
 * The Bluetooth entries have their own moduleTagId and list no dependencies. Their bound types sit
 * under usecase.bluetoooth, while the providers sit under transport.ble.di, so value and binds
 * point at different packages.
 */
@MetaDefinition(
    moduleTagId = "y637da:ComLedgerDevicemanagementInternalTransportBleDiBluetoothUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.transport.ble.di.provideGetBluetoothStateUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.bluetoooth.GetBluetoothStateUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseBluetooothGetBluetoothStateUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "y637da:ComLedgerDevicemanagementInternalTransportBleDiBluetoothUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.transport.ble.di.provideIsBluetoothBleSupportedUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.bluetoooth.IsBluetoothBleSupportedUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseBluetooothIsBluetoothBleSupportedUseCase`: Unit get() = Unit

/**
 * ConnectToDevice lists two dependencies, DeviceSessionRepository and
 * StopDiscoveringDevicesUseCase, and both are bound elsewhere in this file. Like the discovery
 * pair, it appears twice, once for each distinct bound type.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideConnectToDeviceDefaultUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase", "com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase", "com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository", "stopDiscoveringDevices:com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseConnectionConnectToDeviceDefaultUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideConnectToDeviceDefaultUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase", "com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase", "com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository", "stopDiscoveringDevices:com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseConnectionConnectToDeviceUseCase`: Unit get() = Unit

/**
 * Most single-type use-case entries from here on depend only on DeviceSessionRepository, under the
 * name deviceSessionRepository. The exceptions are the connectivity and connected-devices entries
 * below.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideGetConnectedDevicesUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.GetConnectedDevicesUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseGetConnectedDevicesUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideDisconnectFromDeviceUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.DisconnectFromDeviceUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseDisconnectFromDeviceUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideExecuteCommandUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ExecuteCommandUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseExecuteCommandUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideExecuteDeviceActionUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ExecuteDeviceActionUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseExecuteDeviceActionUseCase`: Unit get() = Unit

/**
 * Unlike its neighbours in this module, the connectivity entry lists no dependencies. It binds
 * both ObserveDeviceConnectivityUseCase and ObserveDefaultDeviceConnectivityUseCase, which is why
 * provideObserveConnectivityUseCase has two properties.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideObserveConnectivityUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase", "com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase", "com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseObserveDefaultDeviceConnectivityUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideObserveConnectivityUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase", "com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase", "com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase"],
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseObserveDeviceConnectivityUseCase`: Unit get() = Unit

/**
 * The dependency name here is sessionRepository rather than deviceSessionRepository. The type
 * after the colon is the same DeviceSessionRepository that the other entries list.
 */
@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideObserveConnectedDevices", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ObserveConnectedDevicesUseCase"], 
    dependencies = ["sessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseObserveConnectedDevicesUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideObserveDeviceState", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.ObserveDeviceStateUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseObserveDeviceStateUseCase`: Unit get() = Unit

@MetaDefinition(
    moduleTagId = "bj6npe:ComLedgerDevicemanagementInternalDiSdkUseCaseModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideSendApduUseCase", 
    binds = ["com.daltavo.devicemanagement.internal.usecase.SendApduUseCase"], 
    dependencies = ["deviceSessionRepository:com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository"]
)
val `_KSP_ComLedgerDevicemanagementInternalUsecaseSendApduUseCase`: Unit get() = Unit

/**
 * The APDU error handler sits in the core module next to the event dispatcher and session
 * repository. It has no qualifier and no dependencies listed.
 */
@MetaDefinition(
    moduleTagId = "nb51xs:ComLedgerDevicemanagementInternalDiSdkCoreModule", 
    value = "com.daltavo.devicemanagement.internal.di.provideApduGlobalErrorHandler", 
    binds = ["com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler"],
)
val `_KSP_ComLedgerDevicemanagementInternalApduServiceApduGlobalErrorHandler`: Unit get() = Unit
