package com.daltavo.devicemanagement.transport.ble.controller
