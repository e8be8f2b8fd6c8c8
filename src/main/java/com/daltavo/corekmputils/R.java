package com.daltavo.corekmputils;

public final class R {
  private R() {
  }
}
