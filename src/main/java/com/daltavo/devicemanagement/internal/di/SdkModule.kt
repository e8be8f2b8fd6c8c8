package com.daltavo.devicemanagement.internal.di

/**
 * The SDK's core modules in one; its generated module includes them all.
 */
class SdkModule
