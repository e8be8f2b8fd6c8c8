package com.daltavo.devicemanagement.internal.controller
