package com.taltavia.ble;

public final class R {
  private R() {}
}
