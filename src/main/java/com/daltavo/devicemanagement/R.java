package com.daltavo.devicemanagement;

public final class R {
  private R() {
  }
}
